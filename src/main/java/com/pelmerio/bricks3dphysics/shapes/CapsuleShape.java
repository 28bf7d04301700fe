/*
 * Capsule along the local Y axis, where height is the full length including both caps and the
 * radius is capped at half the height. It supplies the box, bounding radius, inertia, render
 * geometry and support points that convex collision uses.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.CapsuleGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CapsuleShape extends Shape implements ConvexShape {

    private final float height;
    public final float radius;

    public CapsuleShape(float radius, float height) {
        super((byte) 2);
        this.height = height;
        // With radius 1 and height 1 the radius becomes 0.5, so both cap centres sit at the origin
        // and the shape is a sphere.
        this.radius = Math.min(radius, height * 0.5f);
        computeBoundingRadius();
    }

    /**
     * Centre of the upper cap; with height 4 and radius 1 it is at y = 1, and the lower one is at
     * y = -1.
     */
    public Vector3 getCapPoint1(Vector3 target) {
        target.set(0f, height * 0.5f - radius, 0f);
        return target;
    }

    public Vector3 getCapPoint2(Vector3 target) {
        target.set(0f, -height * 0.5f + radius, 0f);
        return target;
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        // Local box before the pose is applied; the transform then moves it into world space.
        box.max.set(radius, height * 0.5f, radius);
        box.min.set(-radius, -height * 0.5f, -radius);
        box.transform(position, quaternion);
    }

    @Override
    public void computeBoundingRadius() {
        // Since the constructor caps the radius at half the height, this works out to the half
        // height.
        boundingRadius = Math.max(radius, height * 0.5f);
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        // Inertia is approximated by a box with half extents radius, half height, radius.
        BoxShape.computeLocalInertia(new Vector3(radius, height * 0.5f, radius), mass, target);
    }

    @Override
    public Geometry toGeometry() {
        return new CapsuleGeometry(radius, height, 12);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 target) {
        // With any y component the result is the radius-sized point along the direction around the
        // cap centre on that side; a direction (0, 2, 0) with height 4 and radius 1 gives (0, 2,
        // 0).
        if (Math.abs(direction.y) > 0f) {
            target.copy(direction)
                    .normalize()
                    .multiply(radius);
            target.y += direction.y < 0f ? -height * 0.5f + radius : height * 0.5f - radius;
        } else {
            // For a horizontal direction the point lies on the equator ring, for example (0, 0, 2)
            // with radius 1 gives (0, 0, 1); a zero direction yields the origin.
            float len = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
            if (len > 0f) {
                float f = radius / len;
                target.set(direction.x * f, 0f, direction.z * f);
            } else {
                target.setZero();
            }
        }
    }
}
