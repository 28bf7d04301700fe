/*
 * Checks the 3D convex hull builder on a cube lattice with inner points and on a random cloud.
 * compute takes a flat x, y, z array and returns the hull; getVertices, getFaces and getGeometry
 * then read that same result. getFaces(false) gives merged polygon faces and getFaces(true) gives
 * triangles. Faces are index lists into getVertices, wound counterclockwise seen from outside,
 * which is what the normal helper relies on.
 */
package com.pelmerio.bricks3dengine.extras.quickhull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

import java.util.Random;

public class QuickHullTest {

    // Outward normal of a counterclockwise face.
    private static Vector3 normal(Vector3[] v, int[] face) {
        // Only the first three corners are used; for a planar polygon any three non-collinear
        // corners give the same normal.
        return v[face[1]].clone().sub(v[face[0]]).cross(v[face[2]].clone().sub(v[face[0]])).normalize();
    }

    @Test
    public void cubeHullKeepsCornersAndJoinsCoplanarFaces() {
        // Corners, face centres, edge midpoints and inner points of the cube [-1, 1]^3.
        FloatList points = new FloatList();
        Random random = new Random(1);
        // i % 3, i / 3 % 3 and i / 9 each run over 0..2, so subtracting 1 visits all 27 points of
        // {-1, 0, 1}^3; only the 8 with no zero coordinate are corners.
        for (int i = 0; i < 27; i++) points.add(i % 3 - 1, i / 3 % 3 - 1, i / 9 - 1);
        // Values within ±0.5 lie strictly inside the cube, so they must add no hull vertex; the
        // fixed seed keeps the run repeatable.
        for (int i = 0; i < 30; i++) points.add(random.nextFloat() - .5f, random.nextFloat() - .5f, random.nextFloat() - .5f);
        QuickHull hull = new QuickHull();
        Geometry geometry = hull.compute(points.toArray()).getGeometry();
        Vector3[] vertices = hull.getVertices();
        assertEquals(8, vertices.length);
        // Edge midpoints and face centres lie on the faces and must be dropped, and coplanar
        // triangles must merge into six quads.
        assertEquals(6, hull.getFaces(false).length);
        for (int[] face : hull.getFaces(false)) {
            assertEquals(4, face.length);
            Vector3 n = normal(vertices, face);
            // Each cube face lies at distance 1 from the origin, so n · v = 1 for all four
            // corners; a face wound the wrong way would give -1.
            for (int i : face) assertEquals(1, n.dot(vertices[i]), 1e-6f);
        }
        assertEquals(12, hull.getFaces(true).length);
        // 12 triangles × 3 corners = 36 unshared vertices, while the indexed geometry shares the 8
        // corners; a cube of side 2 has volume 8.
        assertEquals(36, geometry.vertices.count());
        assertNull(geometry.getIndices());
        assertEquals(8, geometry.getVolume(), 1e-5f);
        Geometry indexed = hull.getGeometry(true);
        assertEquals(8, indexed.vertices.count());
        assertEquals(8, indexed.getVolume(), 1e-5f);
        // Coplanar points have no hull.
        hull.compute(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0, .5f, .5f, 0});
        assertEquals(0, hull.getVertices().length);
    }

    @Test
    public void pointCloudLiesInsideItsHull() {
        Random random = new Random(7);
        float[] points = new float[600];
        for (int i = 0; i < points.length; i += 3) {
            Vector3 v = new Vector3(random.nextFloat() - .5f, random.nextFloat() - .5f, random.nextFloat() - .5f).normalize();
            // i steps by 3, so i % 2 alternates between points: every other point goes onto the
            // radius-10 sphere, and the rest go strictly inside at a random radius.
            v.multiply(i % 2 == 0 ? 10 : 10 * random.nextFloat()).toArray(points, i);
        }
        QuickHull hull = new QuickHull();
        hull.compute(points);
        Vector3[] vertices = hull.getVertices();
        int[][] triangles = hull.getFaces(true);
        // A closed convex surface (V - E + F = 2) holding every point; the 100 on the sphere are
        // all vertices.
        assertEquals(2, vertices.length - triangles.length / 2);
        assertTrue(vertices.length >= 100);
        for (int[] face : triangles) {
            Vector3 n = normal(vertices, face);
            float d = n.dot(vertices[face[0]]);
            // Every input point must lie on or behind every face plane, within 1e-3, so the hull
            // contains the whole cloud.
            for (int i = 0; i < points.length; i += 3) assertTrue(n.dot(new Vector3().fromArray(points, i)) < d + 1e-3f);
        }
    }
}
