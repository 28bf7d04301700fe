/*
 * Cross-checks the math classes against each other. A rotation built from Euler angles must equal
 * a product of axis rotations. It must also rotate a vector the same way through a quaternion and
 * a 3 × 3 matrix, and survive compose, inverse and decompose of a 4 × 4 matrix. A second test
 * checks planes and rays under transforms. near compares vectors by distance within 1e-3 and puts
 * the actual value in the failure message.
 */
package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MathTest {

    static void near(Vector3 expected, Vector3 actual) {
        assertEquals(actual.x + "," + actual.y + "," + actual.z, 0, expected.distanceTo(actual), 1e-3f);
    }

    @Test
    public void rotationsAgreeAcrossQuaternionsAndMatrices() {
        Quaternion q = new Quaternion().setFromEulerAngles(0.3f, 1.2f, -0.5f);
        Quaternion qx = new Quaternion().setFromAxisAngle(Vector3.right, 0.3f);
        Quaternion qy = new Quaternion().setFromAxisAngle(Vector3.up, 1.2f);
        Quaternion qz = new Quaternion().setFromAxisAngle(Vector3.forward, -0.5f);
        // Roll first, then pitch, then yaw; toEulerAngles reads the same angles back.
        assertEquals(1, Math.abs(q.dot(qy.clone().multiply(qx).multiply(qz))), 1e-5f);
        near(new Vector3(0.3f, 1.2f, -0.5f), q.toEulerAngles());

        Vector3 v = new Vector3(1, 2, 3);
        Vector3 rotated = v.clone().applyQuaternion(q);
        Vector3 viaMatrix3 = new Vector3();
        Matrix3.multiplyVector(Matrix3.setRotationFromQuaternion(Matrix3.getInstance(), q), v, viaMatrix3);
        near(rotated, viaMatrix3);

        Vector3 position = new Vector3(5, -2, 7);
        // Scaling (1, 2, 3) by (2, 3, 4) gives (2, 6, 12), which is then rotated by q and moved by
        // position.
        float[] m = Matrix4.compose(Matrix4.getInstance(), position, q, new Vector3(2, 3, 4));
        Vector3 p = v.clone().applyMatrix4(m);
        near(new Vector3(2, 6, 12).applyQuaternion(q).add(position), p);
        // The inverse matrix must take p back to v.
        near(v, p.applyMatrix4(Matrix4.inverse(new float[16], m)));
        // transform followed by worldPointToLocal with the same position and rotation must give v
        // back.
        near(v, Transform.worldPointToLocal(position, q, v.clone().transform(position, q)));

        Vector3 outPosition = new Vector3(), scale = new Vector3();
        Quaternion outRotation = new Quaternion();
        Matrix4.decompose(m, outPosition, outRotation, scale);
        near(position, outPosition);
        near(new Vector3(2, 3, 4), scale);
        assertEquals(1, Math.abs(outRotation.dot(q)), 1e-4f);
        // A reflection goes into scale.x, and the rotation stays the same.
        Matrix4.decompose(Matrix4.compose(m, position, q, new Vector3(-2, 3, 4)), outPosition, outRotation, scale);
        near(new Vector3(-2, 3, 4), scale);
        assertEquals(1, Math.abs(outRotation.dot(q)), 1e-4f);

        // The yaw survives a tilt about local x.
        Quaternion yawed = new Quaternion().setFromAxisAngle(Vector3.up, 2.5f).rotateX(0.1f);
        // A tilt of 0.1 about local x changes the angle measured about up only slightly, hence the
        // 0.02 tolerance.
        assertEquals(2.5f, yawed.getAngle(Vector3.up), 0.02f);
        // rotateTo turns by at most its step, then snaps onto the target.
        Quaternion turning = new Quaternion();
        // From identity towards the 1.2 rotation with step 0.5, it turns exactly 0.5; the next
        // call, with step 1, covers the remaining 0.7 and lands on qy.
        assertEquals(0.5f, turning.rotateTo(qy, 0.5f, 0.01f).angleTo(new Quaternion()), 1e-4f);
        assertEquals(1, Math.abs(turning.rotateTo(qy, 1f, 0.01f).dot(qy)), 1e-6f);
    }

    @Test
    public void planesAndRaysFollowTransforms() {
        // Normal (0, 0, 1) turned -90 degrees about x faces up: the plane y = 10.
        Plane plane = new Plane(Vector3.right, (float) -Math.PI / 2, new Vector3(0, 10, 0));
        // (3, 15, 4) is 5 above y = 10.
        assertEquals(5, plane.distanceToPoint(new Vector3(3, 15, 4)), 1e-4f);
        // Straight down from (0, 20, 0) hits (0, 10, 0); pointing up, away from the plane, gives
        // null.
        near(new Vector3(0, 10, 0), Ray.intersectPlane(new Vector3(0, 20, 0), Vector3.down, plane, new Vector3()));
        assertNull(Ray.intersectPlane(new Vector3(0, 20, 0), Vector3.up, plane, new Vector3()));

        // Stretched 4 times along y, turned 90 degrees about z, moved up 5: the plane x = -40.
        Quaternion q = new Quaternion().setFromAxisAngle(Vector3.forward, (float) Math.PI / 2);
        plane.applyMatrix4(Matrix4.compose(Matrix4.getInstance(), new Vector3(0, 5, 0), q, new Vector3(1, 4, 1)));
        near(new Vector3(-1, 0, 0), plane.normal);
        assertEquals(0, plane.distanceToPoint(new Vector3(-40, 7, 3)), 1e-3f);
        // A distance of 5 for x = -45 shows the normal (-1, 0, 0) still has unit length after the
        // stretch of 4.
        assertEquals(5, plane.distanceToPoint(new Vector3(-45, 0, 0)), 1e-3f);

        // A ray enters a sphere ahead, leaves one around it, misses one behind.
        Vector3 hit = new Vector3();
        // The ray along z passes 1 from the centre (1, 0, 10) of a radius-2 sphere, so it enters
        // at z = 10 - sqrt(4 - 1).
        near(new Vector3(0, 0, 10 - (float) Math.sqrt(3)), Ray.intersectSphere(Vector3.zero, Vector3.forward, new Vector3(1, 0, 10), 2, hit));
        // Starting inside the sphere, the hit is where the ray leaves, at z = 2.
        near(new Vector3(0, 0, 2), Ray.intersectSphere(Vector3.zero, Vector3.forward, Vector3.zero, 2, hit));
        // A sphere wholly behind the origin gives null.
        assertNull(Ray.intersectSphere(Vector3.zero, Vector3.forward, new Vector3(0, 0, -10), 2, hit));
    }
}
