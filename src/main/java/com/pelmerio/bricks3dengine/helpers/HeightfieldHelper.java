/*
 * Answers geometry queries over a grid of heights supplied through HeightfieldInterface, centred
 * on the origin in x and z. The constructor scans every sample for the min and max heights and
 * caches halfExtents and the inverse element size. Every query reads these cached values, so
 * updateHalfExtents must be called again whenever the heights or the element size change. A world
 * x or z maps to a column or row by adding the half extent minus half a cell, then dividing by the
 * element size. Each cell splits into a lower and an upper triangle, which drive the
 * interpolation, normal and bounding-box queries. These share per-instance scratch vectors.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

public class HeightfieldHelper {

    /**
     * Rows run along depth (z) and columns along width (x).
     */
    public interface HeightfieldInterface {
        float getHeightAt(int row, int column);

        float getElementSize();

        short getWidth();

        short getDepth();
    }

    /**
     * Half of (width*elementSize, largest absolute height, depth*elementSize).
     */
    public final Vector3 halfExtents = new Vector3();

    private final Vector3 vA = new Vector3();
    private final Vector3 vB = new Vector3();
    private final Vector3 vC = new Vector3();
    private final Vector3 tmpVector = new Vector3();

    /**
     * Sentinel values. If width or depth is 0, the scan never runs and they keep these values.
     */
    private float minHeight = Float.MAX_VALUE;
    private float maxHeight = -Float.MAX_VALUE;
    private float invElementSize;

    private final HeightfieldInterface heightfield;

    public HeightfieldHelper(HeightfieldInterface heightfield) {
        this.heightfield = heightfield;
        updateHalfExtents();
    }

    public void updateHalfExtents() {
        minHeight = Float.MAX_VALUE;
        maxHeight = -Float.MAX_VALUE;
        final int width = heightfield.getWidth();
        final int depth = heightfield.getDepth();
        for (int row = 0; row < depth; ++row)
            for (int column = 0; column < width; ++column) {
                final float h = heightfield.getHeightAt(row, column);
                if (h < minHeight) minHeight = h;
                if (h > maxHeight) maxHeight = h;
            }
        final float elementSize = heightfield.getElementSize();

        // Width 10, element size 2 and heights from -3 to 5 give halfExtents.x = 10 and
        // halfExtents.y = 2.5, since y uses the larger magnitude, 5.
        invElementSize = 1.0f / elementSize;

        halfExtents.set(width * elementSize, Math.max(Math.abs(maxHeight), Math.abs(minHeight)), depth
                * elementSize);
        halfExtents.multiply(0.5f);
    }

    /**
     * Writes [rowStart, rowEnd, colStart, colEnd], each clamped to a valid index. Starts are
     * floored. Ends are ceiled after a 1e-5 nudge, so a bound that lands exactly on a sample still
     * reaches the next index. For width 10 and element size 1, offsetX is 4.5: xw0 = -4.5 gives 0,
     * and xw1 = -2.5 gives ceil(2.00001) = 3.
     */
    public void getRegionAt(float xw0, float zw0, float xw1, float zw1, short[] region) {
        final float elementSize = heightfield.getElementSize();
        final float offsetX = halfExtents.x - elementSize * 0.5f;
        final float offsetZ = halfExtents.z - elementSize * 0.5f;
        final int width = heightfield.getWidth();
        final int depth = heightfield.getDepth();
        region[0] = (short) Mathf.clamp(Mathf.floor((zw0 + offsetZ) * invElementSize), 0, depth - 1);
        region[1] = (short) Mathf.clamp(Mathf.ceil((zw1 + offsetZ) * invElementSize + 1e-5f), 0, depth - 1);
        region[2] = (short) Mathf.clamp(Mathf.floor((xw0 + offsetX) * invElementSize), 0, width - 1);
        region[3] = (short) Mathf.clamp(Mathf.ceil((xw1 + offsetX) * invElementSize + 1e-5f), 0, width - 1);
    }

    /**
     * Same layout as above, for a square of half-size extent around position.
     */
    public void getRegionAt(Vector3 position, float extent, short[] region) {
        final float elementSize = heightfield.getElementSize();
        final float offsetX = position.x + (halfExtents.x - elementSize * 0.5f);
        final float offsetZ = position.z + (halfExtents.z - elementSize * 0.5f);
        final int width = heightfield.getWidth();
        final int depth = heightfield.getDepth();
        region[0] = (short) Mathf.clamp(Mathf.floor((offsetZ - extent) * invElementSize), 0, depth - 1);
        region[1] = (short) Mathf.clamp(Mathf.ceil((offsetZ + extent) * invElementSize + 1e-5f), 0, depth - 1);
        region[2] = (short) Mathf.clamp(Mathf.floor((offsetX - extent) * invElementSize), 0, width - 1);
        region[3] = (short) Mathf.clamp(Mathf.ceil((offsetX + extent) * invElementSize + 1e-5f), 0, width - 1);
    }

    /**
     * result[0] is the row and result[1] the column, both floored and clamped. Sample c sits at x
     * = (c+0.5)*elementSize - halfExtents.x; with width 10 and size 1, sample 0 is at -4.5 and
     * sample 9 at 4.5.
     */
    public void getIndexAt(float x, float z, short[] result) {
        final float elementSize = heightfield.getElementSize();
        final float offsetX = halfExtents.x - elementSize * 0.5f;
        final float offsetZ = halfExtents.z - elementSize * 0.5f;
        result[0] = (short) Mathf.clamp(Mathf.floor((z + offsetZ) * invElementSize), 0, heightfield
                .getDepth() - 1);
        result[1] = (short) Mathf.clamp(Mathf.floor((x + offsetX) * invElementSize), 0, heightfield
                .getWidth() - 1);
    }

    /**
     * Compares the fractional position's squared distance to the cell corner (col,row) with its
     * distance to (col+1,row+1). If it is closer to the far corner, the method takes the lower
     * triangle and returns false; otherwise, ties included, it takes the upper triangle and
     * returns true. A fraction of (0.2,0.3) gives 0.13 against 1.13, so the upper triangle is
     * used.
     */
    public boolean getTriangleAt(float x, float z, Vector3 vA, Vector3 vB, Vector3 vC) {
        final float elementSize = heightfield.getElementSize();
        final float offsetX = halfExtents.x - elementSize * 0.5f + x;
        final float offsetZ = (z + (halfExtents.z - elementSize * 0.5f));
        final int row = Mathf.clamp(Mathf.floor(offsetZ * invElementSize), 0, heightfield.getDepth() - 1);
        final int col = Mathf.clamp(Mathf.floor(offsetX * invElementSize), 0, heightfield.getWidth() - 1);

        final float distSqrd = (float) (Math.pow(offsetX * invElementSize - col, 2) + Math.pow(
                offsetZ * invElementSize - row, 2));
        final float bottomTriangleDistSqrd = (float) (Math.pow(offsetX * invElementSize - (col + 1), 2) + Math
                .pow(offsetZ * invElementSize - (row + 1), 2));
        if (distSqrd > bottomTriangleDistSqrd) {
            getLowerTriangleAt(row, col, vA, vB, vC);
            return false;
        } else {
            getUpperTriangleAt(row, col, vA, vB, vC);
            return true;
        }
    }

    /**
     * Clamping to depth-2 and width-2 keeps row+1 and column+1 in range, so the grid needs at
     * least 2 by 2 samples. The lower triangle uses samples (col+1,row), (col,row+1) and
     * (col+1,row+1). centerY is added through tmpVector and subtracted from each height, so each
     * vertex's y comes back as the raw sample height.
     */
    public void getLowerTriangleAt(int row, int column, Vector3 vA, Vector3 vB, Vector3 vC) {
        row = Math.min(row, heightfield.getDepth() - 2);
        column = Math.min(column, heightfield.getWidth() - 2);
        final float elementSize = heightfield.getElementSize();
        final float hA = heightfield.getHeightAt(row, column);
        final float hB = heightfield.getHeightAt(row + 1, column);
        final float hC = heightfield.getHeightAt(row, column + 1);
        final float hD = heightfield.getHeightAt(row + 1, column + 1);
        final float minH = Mathf.min(hA, hB, hC, hD);
        final float centerY = minHeight + (minH - minHeight) * 0.5f;
        tmpVector.set((column + 1) * elementSize - halfExtents.x, centerY, (row + 1) * elementSize
                - halfExtents.z);
        vA.set(0.5f * elementSize, hC - centerY, -0.5f * elementSize).add(tmpVector);
        vB.set(-0.5f * elementSize, hB - centerY, 0.5f * elementSize).add(tmpVector);
        vC.set(0.5f * elementSize, hD - centerY, 0.5f * elementSize).add(tmpVector);
    }

    /**
     * The upper triangle uses samples (col,row), (col,row+1) and (col+1,row), laid out the same
     * way as the lower one.
     */
    public void getUpperTriangleAt(int row, int column, Vector3 vA, Vector3 vB, Vector3 vC) {
        row = Math.min(row, heightfield.getDepth() - 2);
        column = Math.min(column, heightfield.getWidth() - 2);
        final float elementSize = heightfield.getElementSize();
        final float hA = heightfield.getHeightAt(row, column);
        final float hB = heightfield.getHeightAt(row + 1, column);
        final float hC = heightfield.getHeightAt(row, column + 1);
        final float hD = heightfield.getHeightAt(row + 1, column + 1);
        final float minH = Mathf.min(hA, hB, hC, hD);
        final float centerY = minHeight + (minH - minHeight) * 0.5f;
        tmpVector.set((column + 1) * elementSize - halfExtents.x, centerY, (row + 1) * elementSize
                - halfExtents.z);
        vA.set(-0.5f * elementSize, hA - centerY, -0.5f * elementSize).add(tmpVector);
        vB.set(-0.5f * elementSize, hB - centerY, 0.5f * elementSize).add(tmpVector);
        vC.set(0.5f * elementSize, hC - centerY, -0.5f * elementSize).add(tmpVector);
    }

    /**
     * Covers one cell at most, because the ranges are clamped to [0,depth] and [0,width]. If row
     * or column is at or past the end, start equals end, no triangle is added, and only min.y gets
     * set. min.y is then lowered to at most 0.
     */
    public Box3 getAABB(int row, int column, Box3 bbox) {
        final int width = heightfield.getWidth();
        final int depth = heightfield.getDepth();
        int start0 = (short) Mathf.clamp(row, 0, depth);
        int end0 = (short) Mathf.clamp(row + 1, 0, depth);
        int start1 = (short) Mathf.clamp(column, 0, width);
        int end1 = (short) Mathf.clamp(column + 1, 0, width);
        bbox.makeEmpty();
        for (int i = start0; i < end0; ++i)
            for (int j = start1; j < end1; ++j) {
                getLowerTriangleAt(i, j, vA, vB, vC);
                bbox.expand(vA);
                bbox.expand(vB);
                bbox.expand(vC);
                getUpperTriangleAt(i, j, vA, vB, vC);
                bbox.expand(vA);
                bbox.expand(vB);
                bbox.expand(vC);
            }
        bbox.min.y = Math.min(0, minHeight);
        return bbox;
    }

    /**
     * Blends the chosen triangle's three heights using barycentric weights computed in x/z. Which
     * triangle was chosen is not needed here.
     */
    public float getInterpolatedHeightAt(float x, float z) {
        getTriangleAt(x, z, vA, vB, vC);
        Triangle.barycentricWeights(x, z, vA.x, vA.z, vB.x, vB.z, vC.x, vC.z, tmpVector);
        return vA.y * tmpVector.x + vB.y * tmpVector.y + vC.y * tmpVector.z;
    }

    /**
     * Triangle.computeNormal receives the vertices in A, B, C order, so the normal's orientation
     * follows that winding.
     */
    public void getNormalAt(float x, float z, Vector3 ret) {
        getTriangleAt(x, z, vA, vB, vC);
        Triangle.computeNormal(vA, vB, vC, ret);
    }

    public float getMaxHeight() {
        return maxHeight;
    }

    public float getMinHeight() {
        return minHeight;
    }

}
