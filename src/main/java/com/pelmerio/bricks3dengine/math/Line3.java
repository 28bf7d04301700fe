/*
 * Stores a segment as two mutable end points and derives its midpoint, unit direction and
 * half-length from them.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Line segment from start to end.
 */
public class Line3 {
    public final Vector3 start = new Vector3();
    public final Vector3 end = new Vector3();

    public Vector3 getCenter(Vector3 target) {
        return target.addVectors(start, end).multiply(0.5f);
    }

    /**
     * Unit direction from start to end.
     */
    public Vector3 getDirection(Vector3 target) {
        return target.subVectors(end, start).normalize();
    }

    /**
     * Half the length.
     */
    public float getRadius() {
        // A segment from (0, 0, 0) to (0, 0, 4) gives 2.
        return start.distanceTo(end) * 0.5f;
    }
}
