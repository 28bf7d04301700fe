/*
 * Checks HeightfieldHelper on a 3 × 3 field defined only through its four interface methods, so
 * the anonymous class is the whole field. The test asks which triangle of a cell a point falls in,
 * the height and normal interpolated there, the cell index and the half extents. A second test
 * checks GridHelper's line positions.
 */
package com.pelmerio.bricks3dengine.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;

public class HeightfieldHelperTest {

    /**
     * 3 x 3 samples 2 apart, centred on the origin (x and z from -2 to 2), on the slope
     * h = 5 (z + 2) + 0.5 (x + 2), i.e. 10 per row and 1 per column.
     */
    private final HeightfieldHelper helper = new HeightfieldHelper(new HeightfieldHelper.HeightfieldInterface() {
        public float getHeightAt(int row, int column) { return row * 10 + column; }

        public float getElementSize() { return 2; }

        public short getWidth() { return 3; }

        public short getDepth() { return 3; }
    });

    @Test
    public void heightsAndNormalsFollowTheSlopeInBothTriangles() {
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        // (0.5, -1.2) and (1.5, -0.2) both fall in row 0, column 1; the first lies in the cell's
        // first triangle and the second in the other one.
        assertTrue(helper.getTriangleAt(0.5f, -1.2f, a, b, c));
        assertFalse(helper.getTriangleAt(1.5f, -0.2f, a, b, c));
        // On a plane both triangles give the slope's height: 5 × 0.8 + 0.5 × 2.5 = 5.25 and 5 ×
        // 1.8 + 0.5 × 3.5 = 10.75.
        assertEquals(5.25f, helper.getInterpolatedHeightAt(0.5f, -1.2f), 1e-4f);
        assertEquals(10.75f, helper.getInterpolatedHeightAt(1.5f, -0.2f), 1e-4f);

        // The slope rises 0.5 per unit of x and 5 per unit of z, so the upward normal is (-0.5, 1,
        // -5), normalised.
        Vector3 expected = new Vector3(-0.5f, 1, -5).normalize(), normal = new Vector3();
        helper.getNormalAt(0.5f, -1.2f, normal);
        assertEquals(0, expected.distanceTo(normal), 1e-4f);
        helper.getNormalAt(1.5f, -0.2f, normal);
        assertEquals(0, expected.distanceTo(normal), 1e-4f);

        short[] index = new short[2];
        helper.getIndexAt(1.5f, -0.2f, index);
        assertArrayEquals(new short[]{0, 1}, index);
        // Heights run from 0 to 22 (row 2, column 2), and half of that range is 11.
        assertEquals(11, helper.halfExtents.y, 0);
    }

    @Test
    public void gridLinesAreEvenlySpacedToTheEdge() {
        // Size 10 in 3 divisions: lines at -10, -10/3 (the centre one), 10/3 and 10.
        Object3D grid = new GridHelper(10, 3).create();
        FloatArrayBuffer lines = grid.getChildAt(0).getGeometry().vertices;
        assertEquals(10 / 3f, lines.getZ(4), 1e-4f);
        assertEquals(10, lines.getZ(lines.count() - 4), 1e-4f);
    }
}
