/*
 * Triangle of three owned corner vectors, with helpers for its normal, centroid, matrix transform
 * and a shared-edge test. Static normal and 2D barycentric routines work on loose coordinates. The
 * instance computeNormal and the static forms share one cross-product routine, whose winding makes
 * a counter-clockwise triangle face along its normal.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Triangle with corners vA, vB, vC, counter-clockwise for the front face.
 */
public class Triangle {
    public final Vector3 vA = new Vector3();
    public final Vector3 vB = new Vector3();
    public final Vector3 vC = new Vector3();

    /**
     * Corner by index: 0 is vA, 1 is vB, 2 is vC.
     */
    public Vector3 get(int index) {
        switch (index) {
            case 0: return vA;
            case 1: return vB;
            case 2: return vC;
            default: throw new IndexOutOfBoundsException("index is out of range: " + index);
        }
    }

    /**
     * A new unit normal of this triangle.
     */
    public Vector3 computeNormal() {
        // Allocates a new result on every call.
        return computeNormal(vA, vB, vC, new Vector3());
    }

    /**
     * A new vector at the centroid.
     */
    public Vector3 midpoint() {
        // Sum of the corners times one third.
        return new Vector3().addVectors(vA, vB).add(vC).multiply(1f / 3f);
    }

    /**
     * Transforms the corners by a column-major 4x4 matrix.
     */
    public Triangle applyMatrix4(float[] matrix) {
        // Each corner goes through Vector3.applyMatrix4, so projective matrices are divided
        // through by w.
        vA.applyMatrix4(matrix);
        vB.applyMatrix4(matrix);
        vC.applyMatrix4(matrix);
        return this;
    }

    /**
     * True when the triangles share an edge: at least two corners of one lie within tolerance of
     * corners of the other.
     */
    public boolean isLinkedWith(Triangle triangle, float tolerance) {
        // Comparing squared distances avoids a square root per corner pair.
        float toleranceSq = tolerance * tolerance;
        int shared = 0;
        for (int i = 0; i < 3; i++) {
            Vector3 corner = get(i);
            for (int j = 0; j < 3; j++) {
                if (corner.distanceToSq(triangle.get(j)) <= toleranceSq) {
                    shared++;
                    break;
                }
            }
        }
        // Identical triangles count 3, and a single shared corner is not enough.
        return shared >= 2;
    }

    /**
     * Unit normal (c - b) x (a - b) written to target; zero for a degenerate triangle.
     */
    public static Vector3 computeNormal(Vector3 a, Vector3 b, Vector3 c, Vector3 target) {
        return computeNormal(a, b, c, target, true);
    }

    /**
     * Without normalize the length is twice the area, which weights sums of face normals by area.
     */
    public static Vector3 computeNormal(Vector3 a, Vector3 b, Vector3 c, Vector3 target, boolean normalize) {
        float cbx = c.x - b.x, cby = c.y - b.y, cbz = c.z - b.z;
        float abx = a.x - b.x, aby = a.y - b.y, abz = a.z - b.z;
        // e.g. a (0,0,0), b (1,0,0), c (0,1,0): cb (-1,1,0) × ab (-1,0,0) = (0,0,1), of length 1,
        // which is twice the area of 0.5.
        target.set(cby * abz - cbz * aby, cbz * abx - cbx * abz, cbx * aby - cby * abx);
        return normalize ? target.normalize() : target;
    }

    /**
     * Barycentric weights of point (x, y) in the 2D triangle a, b, c, written to target as (weight
     * of a, of b, of c). A degenerate triangle gives (1, 0, 0).
     */
    public static Vector3 barycentricWeights(float x, float y, float ax, float ay, float bx, float by,
                                             float cx, float cy, Vector3 target) {
        // det is twice the signed area; zero means the corners are collinear.
        float det = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        if (det == 0) return target.set(1, 0, 0);
        float wA = ((by - cy) * (x - cx) + (cx - bx) * (y - cy)) / det;
        // e.g. a (0,0), b (1,0), c (0,1) and point (0.25, 0.25) give det 1, wA 0.5, wB 0.25 and wC
        // 0.25; a point outside the triangle gets a negative weight.
        float wB = ((cy - ay) * (x - cx) + (ax - cx) * (y - cy)) / det;
        return target.set(wA, wB, 1 - wA - wB);
    }
}
