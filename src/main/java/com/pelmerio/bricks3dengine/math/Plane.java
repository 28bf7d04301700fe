/*
 * Holds a plane as the points p with normal · p + constant = 0, and offers ways to build it,
 * measure signed distance, project onto it, flip it and move it by a 4x4 matrix. Distances and
 * projections are true lengths only when normal has unit length, which normalize restores.
 * applyMatrix4 uses one static scratch vector, guarded by a static lock.
 */
package com.pelmerio.bricks3dengine.math;

public class Plane {
    private static final Vector3 tmpVector = new Vector3();
    private static final Object lock = new Object();

    public final Vector3 normal;
    public float constant;

    /**
     * Starts as the plane x = 0.
     */
    public Plane() {
        this.normal = new Vector3(1, 0, 0);
        this.constant = 0;
    }

    public Plane(Vector3 rotationAxis, float angle, Vector3 point) {
        this();
        this.setFromAxisAngleAndCoplanarPoint(rotationAxis, angle, point);
    }

    public Plane(Vector3 normal, Vector3 coplanarPoint) {
        this();
        this.setFromNormalAndCoplanarPoint(normal, coplanarPoint);
    }

    public Plane setValues(float a, float b, float c, float d) {
        this.normal.set(a, b, c);
        this.constant = d;
        return this;
    }

    /**
     * Divides both normal and constant by the normal's length: normal (0, 0, 2) with constant 4
     * becomes (0, 0, 1) with 2. A zero normal gives an infinite factor.
     */
    public Plane normalize() {
        float inverseNormalLength = 1f / this.normal.length();
        this.normal.multiply(inverseNormalLength);
        this.constant *= inverseNormalLength;
        return this;
    }

    /**
     * The result is signed and is positive on the side the normal points to.
     */
    public float distanceToPoint(Vector3 point) {
        return this.normal.dot(point) + this.constant;
    }

    /**
     * Setting constant to -point · normal gives point a distance of zero; normal (0, 1, 0) through
     * (5, 3, 0) gives constant -3.
     */
    public Plane setFromNormalAndCoplanarPoint(Vector3 normal, Vector3 point) {
        this.normal.copy(normal);
        this.constant = -point.dot(this.normal);
        return this;
    }

    public Plane setFromAxisAngleAndCoplanarPoint(Vector3 axis, float angle, Vector3 point) {
        this.normal.set(0, 0, 1).applyQuaternion(new Quaternion().setFromAxisAngle(axis, angle));
        this.constant = -point.dot(this.normal);
        return this;
    }

    public Plane setFromCoplanarPoints(Vector3 a, Vector3 b, Vector3 c) {
        Triangle.computeNormal(a, b, c, this.normal);
        this.constant = -a.dot(this.normal);
        return this;
    }

    /**
     * -constant * normal lies on the plane only for a unit normal. A null target gets a new
     * vector.
     */
    public Vector3 getCoplanarPoint(Vector3 target) {
        target = target != null ? target : new Vector3();
        return target.copy(this.normal).multiply(-this.constant);
    }

    /**
     * The point is taken before normal changes and is moved by m as a point. The normal goes
     * through the inverse transpose and is renormalized, and the lock covers the shared tmpVector.
     */
    public Plane applyMatrix4(float[] m) {
        synchronized (lock) {
            Vector3 v1 = this.getCoplanarPoint(tmpVector).applyMatrix4(m);
            float[] m3 = Matrix3.getInstance();
            Matrix3.getNormalMatrix(m3, m);
            Vector3 v2 = this.normal.applyMatrix3(m3).normalize();
            this.constant = -v1.dot(v2);
            return this;
        }
    }

    public Vector3 projectPoint(Vector3 point, Vector3 target) {
        return target.copy(this.normal).multiply(-this.distanceToPoint(point)).add(point);
    }

    /**
     * Negating both keeps the same set of points but swaps which side is positive.
     */
    public Plane flip() {
        this.normal.negate();
        this.constant *= -1f;
        return this;
    }
}
