/*
 * Static ray tests that take a ray as an origin plus a unit direction and, on a hit, write the
 * point into a target owned by the caller instead of allocating, returning null on a miss. Both
 * tests solve for a distance t along the direction and finish with origin + t * direction through
 * Vector3.multiplyAdd.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Ray intersection tests on a ray given by origin and unit direction.
 */
public final class Ray {

    private Ray() {
    }

    /**
     * First point where the ray enters the sphere (or the exit point when origin is inside),
     * written to target; null when the ray misses it or the sphere is behind.
     */
    public static Vector3 intersectSphere(Vector3 origin, Vector3 direction, Vector3 center, float radius, Vector3 target) {
        float vx = center.x - origin.x, vy = center.y - origin.y, vz = center.z - origin.z;
        // tca is how far along the ray the centre's projection lies; with a unit direction, d2
        // below is then the squared distance from the centre to the ray's line.
        float tca = vx * direction.x + vy * direction.y + vz * direction.z;
        float d2 = vx * vx + vy * vy + vz * vz - tca * tca;
        float radius2 = radius * radius;
        if (d2 > radius2) return null;
        float thc = (float) Math.sqrt(radius2 - d2);
        // thc is half the chord; e.g. origin 0, direction (0,0,1), centre (0,0,5) and radius 1
        // give tca 5, d2 0, t0 4, t1 6 and the point (0,0,4).
        float t0 = tca - thc;
        float t1 = tca + thc;
        if (t1 < 0) return null;
        float t = t0 < 0 ? t1 : t0;
        return target.copy(origin).multiplyAdd(t, direction);
    }

    /**
     * Point where the ray meets the plane, written to target; null when it is parallel to the
     * plane (and off it) or the plane is behind.
     */
    public static Vector3 intersectPlane(Vector3 origin, Vector3 direction, Plane plane, Vector3 target) {
        float denominator = plane.normal.dot(direction);
        float distance = plane.distanceToPoint(origin);
        if (denominator == 0) {
            return distance == 0 ? target.copy(origin) : null;
        }
        // t solves distance + t * denominator = 0; a negative t means the plane lies behind the
        // origin.
        float t = -distance / denominator;
        if (t < 0) return null;
        return target.copy(origin).multiplyAdd(t, direction);
    }
}
