/*
 * Static conversions between world space and an object's local frame of position plus rotation.
 * World to local here subtracts the position and then undoes the rotation, while Vector3.transform
 * rotates and then adds. The inverse rotation is formed as the conjugate, which equals the inverse
 * only for unit quaternions. geometryToLocalSpace applies the point conversion to every vertex of
 * a geometry, and the remaining helpers translate or centre vertex arrays, mirror a rotation and
 * derive a damped top speed.
 */
package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * Conversions between world space and the local space of a frame given by a position and a
 * rotation (no scale), and helpers on vertex arrays.
 */
public final class Transform {

    private Transform() {
    }

    /**
     * Takes point, in place, from world space into the frame: inverse(quaternion) * (point -
     * position).
     */
    public static Vector3 worldPointToLocal(Vector3 position, Quaternion quaternion, Vector3 point) {
        return worldPointToLocal(position, quaternion, point, point);
    }

    /**
     * Like worldPointToLocal(position, quaternion, point), but into target.
     */
    public static Vector3 worldPointToLocal(Vector3 position, Quaternion quaternion, Vector3 point, Vector3 target) {
        // A new conjugate quaternion is allocated on every call, and the input quaternion is left
        // unchanged.
        Quaternion inverse = new Quaternion(-quaternion.x, -quaternion.y, -quaternion.z, quaternion.w);
        // Order matters: subtracting the position first undoes the translation that
        // Vector3.transform applied last.
        return target.subVectors(point, position).applyQuaternion(inverse);
    }

    /**
     * Rotates direction by the inverse of quaternion into target.
     */
    public static Vector3 worldDirectionToLocal(Quaternion quaternion, Vector3 direction, Vector3 target) {
        Quaternion inverse = new Quaternion(-quaternion.x, -quaternion.y, -quaternion.z, quaternion.w);
        return target.copy(direction).applyQuaternion(inverse);
    }

    /**
     * Turns a world rotation, in place, into one relative to parentQuaternion: inverse(parent) *
     * quaternion.
     */
    public static Quaternion worldQuaternionToLocal(Quaternion parentQuaternion, Quaternion quaternion) {
        Quaternion inverse = new Quaternion(-parentQuaternion.x, -parentQuaternion.y, -parentQuaternion.z, parentQuaternion.w);
        // premultiply puts the inverse parent on the left, so a rotation equal to the parent's
        // becomes the identity.
        return quaternion.premultiply(inverse);
    }

    /**
     * Takes the geometry's vertices from world space into object's local space (position and
     * rotation only).
     */
    public static void geometryToLocalSpace(Object3D object, Geometry geometry) {
        // One scratch vector is reused for every vertex, so the loop allocates nothing else.
        Vector3 vector = new Vector3();
        for (int i = 0, count = geometry.vertices.count(); i < count; i++) {
            vector.fromArrayBuffer(geometry.vertices, i);
            worldPointToLocal(object.position, object.quaternion, vector);
            geometry.vertices.set(i, vector.x, vector.y, vector.z);
        }
        // Flagged once, after all vertices are rewritten, rather than once per vertex.
        geometry.vertices.setNeedsUpdate(true);
    }

    /**
     * Mirrors the rotation of a piece in the plane x = 0 of world space. A reflection is not a
     * rotation, so the piece's own symmetry is used: the mirrored rotation maps local up and
     * forward to the mirror images of where upAxis and forwardAxis pointed. The defaults (up,
     * forward) fit pieces symmetric in their local x; a piece symmetric in z passes back as
     * forwardAxis. rightAxis follows from the other two.
     */
    public static Quaternion mirrorQuaternion(Quaternion quaternion, Vector3 upAxis, Vector3 forwardAxis, Vector3 rightAxis) {
        // Cloned first because callers may pass the shared Vector3 axis constants, which must not
        // change.
        Vector3 up = upAxis.clone().applyQuaternion(quaternion);
        Vector3 forward = forwardAxis.clone().applyQuaternion(quaternion);
        // Reflecting in x = 0 flips only the x component, e.g. (1, 2, 3) becomes (-1, 2, 3).
        up.x = -up.x;
        forward.x = -forward.x;
        return quaternion.lookAt(forward, up);
    }

    /**
     * Moves each vertex by (x, y, z).
     */
    public static Vector3[] translate(Vector3[] vertices, float x, float y, float z) {
        for (Vector3 vertex : vertices) {
            vertex.x += x;
            vertex.y += y;
            vertex.z += z;
        }
        return vertices;
    }

    /**
     * Moves each xyz triple of vertices by (x, y, z).
     */
    public static float[] translate(float[] vertices, float x, float y, float z) {
        // Only whole triples are moved: with length 7 the loop touches indices 0 to 5 and leaves
        // the last float as it was.
        for (int i = 0; i + 2 < vertices.length; i += 3) {
            vertices[i] += x;
            vertices[i + 1] += y;
            vertices[i + 2] += z;
        }
        return vertices;
    }

    /**
     * Moves the vertices so their bounding box is centred on the origin, and writes the old
     * centre to target.
     */
    public static Vector3 center(Vector3[] vertices, Vector3 target) {
        new Box3().setFromPoints(vertices).getCenter(target);
        // For x spanning 2 to 6 the centre is 4, so afterwards the vertices span -2 to 2.
        translate(vertices, -target.x, -target.y, -target.z);
        return target;
    }

    /**
     * Top speed of a body pushed by acceleration under linear damping, where damping is the
     * fraction of speed lost per second (v' = a - c v with e^-c = 1 - damping, so v = a / c).
     */
    public static float calculateMaxSpeed(float acceleration, float damping) {
        // Expects damping between 0 and 1 exclusive; e.g. acceleration 10 and damping 0.5 give 10
        // / ln 2, about 14.4.
        return acceleration / (float) -Math.log(1 - damping);
    }
}
