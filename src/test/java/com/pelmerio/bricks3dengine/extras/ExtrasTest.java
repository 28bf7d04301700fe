/*
 * Tests two extras. The first is the SVG path parser: the points it flattens paths into are
 * compared with coordinates worked out by hand. The second is the geometry simplifier, run on an
 * indexed sphere and on its non-indexed copy. Parsed paths are read through getPoints, sometimes
 * with a division count, and a whole SVG document becomes one shape whose toShapes splits out
 * holes. The simplified result must keep the input's indexing style, its rough extent and one
 * normal per vertex.
 */
package com.pelmerio.bricks3dengine.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector2;

import org.junit.Test;

import java.util.List;

public class ExtrasTest {

    /**
     * Requires one point per x, y pair, then compares each pair within 0.01; for example, five
     * expected pairs need exactly five points.
     */
    private static void assertPoints(List<Vector2> points, float... expected) {
        assertEquals(expected.length / 2, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(expected[i * 2], points.get(i).x, 1e-2f);
            assertEquals(expected[i * 2 + 1], points.get(i).y, 1e-2f);
        }
    }

    @Test
    public void svgPathsParseIntoTheirPoints() {
        SVGPathParser parser = new SVGPathParser();
        // Relative, horizontal and vertical lines; z returns to the start.
        assertPoints(parser.parse("M1,2 l3 0 v4 H1 z").getPoints(), 1, 2, 4, 2, 4, 6, 1, 6, 1, 2);
        // T mirrors the previous control point (5, 10) to (15, -10).
        assertPoints(parser.parse("M0 0Q5 10 10 0T20 0").getPoints(2), 0, 0, 5, 5, 10, 0, 15, -5, 20, 0);
        // S mirrors (10, 10) to (10, -10); compact numbers and exponents.
        assertPoints(parser.parse("M0 0C0 10 10 10 10 0S20-10 2e1 0").getPoints(2), 0, 0, 5, 7.5f, 10, 0, 15, -7.5f, 20, 0);
        // Quarter arc around the origin, then the 270 degree arc the other way round.
        float r = (float) Math.sqrt(50);
        // Radius 10, small-arc flag 0 and sweep 1 take the quarter circle about the origin; its
        // middle point at 45 degrees is (10 cos 45°, 10 sin 45°) = (sqrt 50, sqrt 50), about
        // (7.07, 7.07).
        assertPoints(parser.parse("M10 0A10 10 0 0 1 0 10").getPoints(2), 10, 0, r, r, 0, 10);
        // With the large-arc flag set and sweep 0, the same end points go the long way round
        // through (0, -10) and (-10, 0), so four points are expected even at one division.
        assertPoints(parser.parse("M10 0A10 10 0 1 0 0 10").getPoints(1), 10, 0, 0, -10, -10, 0, 0, 10);
        // A whole SVG document gives the contours of all its paths.
        Shape shape = parser.parse("<svg><path d=\"M0 0h4v4h-4z\"/><path id='b' d='M1 1h2v2h-2z'/></svg>");
        // The outer square 0..4 contains the inner one 1..3, so toShapes gives a single shape
        // whose one hole is the second path.
        List<Shape> shapes = shape.toShapes();
        assertEquals(1, shapes.size());
        assertEquals(1, shapes.get(0).getHolesPoints(1).size());
        try {
            // "L1" has an x but no y; if parse does not throw, the next line fails the test.
            parser.parse("M0 0 L1");
            throw new AssertionError();
        } catch (IllegalArgumentException expected) {
            // A missing coordinate is an error.
        }
    }

    @Test
    public void simplifiedGeometryKeepsItsShapeWithFewerVertices() {
        Geometry sphere = new SphereGeometry(10, 32, 16);
        // The same checks run on both vertex layouts, indexed and non-indexed.
        for (Geometry source : new Geometry[]{sphere, sphere.toNonIndexed()}) {
            int count = source.vertices.count();
            Geometry simple = new GeometrySimplifier().simplify(source, 0.25f);
            // A ratio of 0.25 must leave at most a quarter of the vertices but more than a
            // twentieth, so the mesh is reduced without collapsing.
            assertTrue(simple.vertices.count() <= count / 4 && simple.vertices.count() > count / 20);
            if (source == sphere) assertNotNull(simple.getIndices());
            else assertNull(simple.getIndices());
            Box3 box = simple.computeBoundingBox();
            // A radius-10 sphere spans -10..10 on every axis; the tolerance of 2 lets the
            // simplified surface shrink a little but not lose its extent.
            assertEquals(-10, box.min.y, 2);
            assertEquals(10, box.max.x, 2);
            assertEquals(simple.vertices.count(), simple.normals.count());
        }
    }
}
