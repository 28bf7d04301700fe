/*
 * Wraps a flat array of heights as a square grid and gives it to a HeightfieldHelper, which
 * supplies the extents and cell triangles. Bounds span the helper's extents in x and z and the
 * lowest to highest height in y. The heights array is kept by reference, so later changes to the
 * caller's array show in the shape.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.helpers.HeightfieldHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A square grid of heights centred on the shape origin in x and z, meant for static terrain
 * bodies. The heights are stored row by row; a row runs along x and rows follow along z, samples
 * elementSize apart.
 */
public class HeightfieldShape extends Shape implements HeightfieldHelper.HeightfieldInterface {

    private final float[] heights;
    private final short size;
    private final float elementSize;
    public final HeightfieldHelper helper;

    public HeightfieldShape(float[] heights, float elementSize) {
        super((byte) 8);
        this.heights = heights;
        // The side is the rounded square root of the sample count, e.g. 16641 heights give 129 per
        // side.
        size = (short) Math.round(Math.sqrt(heights.length));
        this.elementSize = elementSize;
        // Built after size and elementSize are set, and before computeBoundingRadius, which reads
        // helper.halfExtents.
        helper = new HeightfieldHelper(this);
        computeBoundingRadius();
    }

    @Override
    public float getHeightAt(int row, int column) {
        // Row-major lookup: row 2, column 5 of a 129-wide grid is index 263.
        return heights[row * size + column];
    }

    @Override
    public float getElementSize() {
        return elementSize;
    }

    @Override
    public short getWidth() {
        return size;
    }

    @Override
    public short getDepth() {
        return size;
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        // Every call scans all heights, so its cost grows with the grid size.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float h : heights) {
            min = Math.min(min, h);
            max = Math.max(max, h);
        }
        box.min.set(-helper.halfExtents.x, min, -helper.halfExtents.z);
        box.max.set(helper.halfExtents.x, max, helper.halfExtents.z);
        box.transform(position, quaternion);
    }

    @Override
    public void computeBoundingRadius() {
        boundingRadius = helper.halfExtents.length();
    }

    /**
     * A heightfield is only used on static bodies, so it adds no inertia.
     */
    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        target.setZero();
    }

    /**
     * The two triangles of every cell, in shape space.
     */
    @Override
    public Geometry toGeometry() {
        // Each of the (size - 1)² cells gives 2 triangles of 3 vertices of 3 floats, hence 18; a
        // 129 grid needs 128² × 18 = 294912 floats.
        float[] array = new float[(size - 1) * (size - 1) * 18];
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        int k = 0;
        for (int row = 0; row < size - 1; row++) {
            for (int column = 0; column < size - 1; column++) {
                helper.getUpperTriangleAt(row, column, a, b, c);
                k = put(array, k, a, b, c);
                helper.getLowerTriangleAt(row, column, a, b, c);
                k = put(array, k, a, b, c);
            }
        }
        return new Geometry().setVertices(array);
    }

    /**
     * Writes three vertices at offset k and returns the next free offset, 9 floats on.
     */
    private static int put(float[] array, int k, Vector3 a, Vector3 b, Vector3 c) {
        a.toArray(array, k);
        b.toArray(array, k + 3);
        c.toArray(array, k + 6);
        return k + 9;
    }
}
