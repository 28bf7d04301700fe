/*
 * Holds a 3D axis-aligned box as two corner vectors and offers ways to build it from a float
 * array, points, a size or a centre, to grow it, to test points and boxes against it, and to carry
 * it through a rotation and translation. Empty is encoded as an inverted box, which expand and
 * isEmpty both rely on: the first expanded point sets both corners, and getSize reports zero for
 * it.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Axis-aligned 3D box. A new box is empty (min at +infinity, max at -infinity).
 */
public class Box3 {
    /**
     * Both corners are final and changed only in place, so code holding min or max sees every
     * later change.
     */
    public final Vector3 min = new Vector3(Float.POSITIVE_INFINITY);
    public final Vector3 max = new Vector3(Float.NEGATIVE_INFINITY);

    public Box3() {
    }

    /**
     * The corners are copied.
     */
    public Box3(Vector3 min, Vector3 max) {
        this.min.copy(min);
        this.max.copy(max);
    }

    public Box3(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        this.min.set(minX, minY, minZ);
        this.max.set(maxX, maxY, maxZ);
    }

    public Box3 makeEmpty() {
        min.set(Float.POSITIVE_INFINITY);
        max.set(Float.NEGATIVE_INFINITY);
        return this;
    }

    public boolean isEmpty() {
        // True as soon as one axis is inverted; a box with min equal to max is a point, not empty.
        return max.x < min.x || max.y < min.y || max.z < min.z;
    }

    /**
     * Box around the xyz triples of array.
     */
    public Box3 setFromArray(float[] array) {
        makeEmpty();
        // The bound i + 2 < length drops a trailing one or two values: a length of 7 reads two
        // triples and ignores index 6.
        for (int i = 0; i + 2 < array.length; i += 3) {
            expand(array[i], array[i + 1], array[i + 2]);
        }
        return this;
    }

    public Box3 setFromPoints(Vector3... points) {
        makeEmpty();
        for (Vector3 point : points) {
            expand(point);
        }
        return this;
    }

    /**
     * Box of the given size centred on the origin.
     */
    public Box3 setFromSize(float width, float height, float depth) {
        min.set(-width / 2f, -height / 2f, -depth / 2f);
        max.set(width / 2f, height / 2f, depth / 2f);
        return this;
    }

    /**
     * Box of the given size centred on center.
     */
    public Box3 setFromPointAndSize(Vector3 center, float width, float height, float depth) {
        min.set(center.x - width / 2f, center.y - height / 2f, center.z - depth / 2f);
        max.set(center.x + width / 2f, center.y + height / 2f, center.z + depth / 2f);
        return this;
    }

    private Box3 expand(float x, float y, float z) {
        min.set(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
        max.set(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
        return this;
    }

    /**
     * Grows the box to hold point.
     */
    public Box3 expand(Vector3 point) {
        return expand(point.x, point.y, point.z);
    }

    /**
     * Moves every face outwards by scalar.
     */
    public Box3 expand(float scalar) {
        // A negative scalar shrinks the box; an empty box stays empty because the infinities
        // absorb the change.
        min.x -= scalar;
        min.y -= scalar;
        min.z -= scalar;
        max.x += scalar;
        max.y += scalar;
        max.z += scalar;
        return this;
    }

    public Box3 union(Box3 box) {
        // Growing by both corners of box covers every point of it, since the box is axis-aligned.
        expand(box.min);
        return expand(box.max);
    }

    public Vector3 getCenter() {
        return getCenter(new Vector3());
    }

    public Vector3 getCenter(Vector3 target) {
        return target.addVectors(min, max).multiply(0.5f);
    }

    public Vector3 getSize() {
        return getSize(new Vector3());
    }

    /**
     * Zero for an empty box.
     */
    public Vector3 getSize(Vector3 target) {
        return isEmpty() ? target.setZero() : target.subVectors(max, min);
    }

    /**
     * Radius of the sphere through the corners: half the diagonal.
     */
    public float getRadius() {
        // An empty box has radius 0 because getSize gives zero; a 2 x 2 x 1 box gives sqrt(9) *
        // 0.5 = 1.5.
        return getSize().length() * 0.5f;
    }

    /**
     * True when point is inside or on the boundary.
     */
    public boolean contains(Vector3 point) {
        return min.x <= point.x && point.x <= max.x
                && min.y <= point.y && point.y <= max.y
                && min.z <= point.z && point.z <= max.z;
    }

    public boolean contains(Box3 box) {
        return min.x <= box.min.x && box.max.x <= max.x
                && min.y <= box.min.y && box.max.y <= max.y
                && min.z <= box.min.z && box.max.z <= max.z;
    }

    public boolean intersects(Box3 box) {
        // Boxes that only touch on a face count as intersecting, since the tests are strict.
        return !(box.max.x < min.x || box.min.x > max.x
                || box.max.y < min.y || box.min.y > max.y
                || box.max.z < min.z || box.min.z > max.z);
    }

    /**
     * Replaces the box with the box around its corners rotated by quaternion and moved by
     * position, i.e. taken from local to world space.
     */
    public Box3 transform(Vector3 position, Quaternion quaternion) {
        // An empty box is left as is, keeping its infinities out of the corner transform.
        if (isEmpty()) return this;
        // The corners are saved first because makeEmpty below overwrites min and max.
        float x0 = min.x, y0 = min.y, z0 = min.z, x1 = max.x, y1 = max.y, z1 = max.z;
        Vector3 corner = new Vector3();
        makeEmpty();
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the low or high x, y and z, so the eight values of i give
            // all eight corners; i = 5 gives (x1, y0, z1).
            corner.set((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
            expand(corner.transform(position, quaternion));
        }
        return this;
    }
}
