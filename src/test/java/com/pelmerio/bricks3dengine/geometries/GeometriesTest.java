/*
 * Builds each geometry with small parameters and checks it against counts worked out by hand,
 * against its bounding box or radius, and for normals that agree with the face winding. check
 * walks the faces through the geometry's iterator with getVerticesAt and getNormalsAt. It then
 * checks every vertex against an inside point chosen per vertex. Further tests cover the
 * heightfield layout, cloning an instanced geometry, the truncated icosahedron's face table and a
 * shape with a hole.
 */
package com.pelmerio.bricks3dengine.geometries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.extras.SVGPathParser;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve3;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.function.IntFunction;

public class GeometriesTest {

    /**
     * Checks the counts and the box (or the distance from inside when box is null), and that the
     * normals have unit length, agree with the faces' winding and point away from inside(vertex).
     */
    private static void check(Geometry g, int vertexCount, int faceCount, float[] box, float radius, IntFunction<Vector3> inside) {
        assertEquals(vertexCount, g.vertices.count());
        int faces = 0;
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        Vector3[] normals = {new Vector3(), new Vector3(), new Vector3()};
        for (int f : g) {
            faces++;
            g.getVerticesAt(f, a, b, c);
            g.getNormalsAt(f, normals[0], normals[1], normals[2]);
            // The in-place sub and cross calls leave n as the same object as b; this is harmless
            // because getVerticesAt refills a, b and c for the next face.
            Vector3 n = b.sub(a).cross(c.sub(a));
            for (Vector3 normal : normals) {
                assertEquals(1, normal.length(), 1e-4f);
                // A face of near-zero area has no winding direction to compare with, so it is
                // checked on normal length alone.
                assertTrue(n.length() < 1e-6f || normal.dot(n) > 0);
            }
        }
        assertEquals(faceCount, faces);
        for (int i = 0; i < vertexCount; i++) {
            // a becomes the vector from the inside point to the vertex; the normal must have a
            // positive component along it, and when there is no box its length must equal radius.
            a.fromArrayBuffer(g.vertices, i).sub(inside.apply(i));
            assertTrue(b.fromArrayBuffer(g.normals, i).dot(a) > 0);
            if (box == null) assertEquals(radius, a.length(), 1e-4f);
        }
        Box3 bounds = g.computeBoundingBox();
        if (box != null) assertArrayEquals(box, new float[]{bounds.min.x, bounds.min.y, bounds.min.z,
                bounds.max.x, bounds.max.y, bounds.max.z}, 1e-4f);
    }

    @Test
    public void geometriesHaveTheirCountsBoundsAndNormals() throws Exception {
        IntFunction<Vector3> origin = i -> new Vector3();
        // Each side has its own 4 vertices so that it keeps flat normals: 6 × 4 = 24 vertices and
        // 6 × 2 = 12 triangles.
        check(new BoxGeometry(2, 4, 6), 24, 12, new float[]{-1, -2, -3, 1, 2, 3}, 0, origin);
        // (8 + 1) × (6 + 1) = 63 vertices including a seam column; 8 × 6 × 2 = 96 triangles, less
        // one per cell in the top and bottom rows (16), gives 80.
        check(new SphereGeometry(1, 8, 6), 63, 80, new float[]{-1, -1, -1, 1, 1, 1}, 0, origin);
        // The side has 9 × 2 = 18 vertices and 16 triangles, and each cap adds 17 vertices and 8
        // triangles: BOTH gives 52 and 32, TOP gives 35 and 24.
        check(new CylinderGeometry(1, 2, 8, CapFill.BOTH), 52, 32, new float[]{-1, -1, -1, 1, 1, 1}, 0, origin);
        check(new CylinderGeometry(1, 2, 8, CapFill.TOP), 35, 24, new float[]{-1, -1, -1, 1, 1, 1}, 0, origin);
        check(new CapsuleGeometry(1, 4, 8), 54, 80, new float[]{-1, -2, -1, 1, 2, 1}, 0, origin);
        // 80 triangles × 3 unshared corners = 240 vertices, all at radius 2 from the origin.
        check(new IcosahedronGeometry(2, 1), 240, 80, null, 2, origin);
        // Fans of 5 (pentagons) and 6 (hexagons) triangles, each split in 4 at detail 1.
        check(new TruncatedIcosahedronGeometry(2, 1, 1), 720, 240, null, 2, origin);
        Geometry ball = new TruncatedIcosahedronGeometry(2, 1, 3);
        // The third argument triples the counts here: 720 faces and 2160 vertices, against 240 and
        // 720 at 1.
        check(ball, 2160, 720, null, 2, origin);
        // A sphere of radius 2 has volume 4/3 π 2³ ≈ 33.5; the faceted ball must come within 1 of
        // it.
        assertEquals(4 / 3f * Math.PI * 8, ball.getVolume(), 1f);

        // Flat geometries lie in z = 0 facing +z, so a point behind them can serve as the inside
        // point for every vertex.
        IntFunction<Vector3> behind = i -> new Vector3(0, 0, -1);
        // 4 × 2 in 2 × 1 cells gives 3 × 2 = 6 vertices and 2 × 2 = 4 triangles.
        check(new PlaneGeometry(4, 2, 2, 1), 6, 4, new float[]{-2, -1, 0, 2, 1, 0}, 0, behind);
        check(new CircleGeometry(1, 8), 10, 8, new float[]{-1, -1, 0, 1, 1, 0}, 0, behind);
        // Heights row by row along x, rows along z; cells split like HeightfieldHelper's.
        HeightfieldGeometry field = new HeightfieldGeometry(new JSONArray("[0,1,2,3,4,5]"), 2, 1, 10);
        // Three samples per row, 10 apart, span -10..10 in x, and two rows span -5..5 in z; vertex
        // i has height i, so y runs 0..5, and a point far below counts as inside.
        check(field, 6, 4, new float[]{-10, 0, -5, 10, 5, 5}, 0, i -> new Vector3(0, -100, 0));
        assertEquals(4, field.vertices.getY(4), 0);
        // The first cell uses vertices 0 and 1 of row 0 and 3 and 4 of row 1, split along the 1–3
        // diagonal into (0, 3, 1) and (3, 4, 1).
        assertArrayEquals(new short[]{0, 3, 1, 3, 4, 1}, Arrays.copyOf(field.indices.array(), 6));

        // Tubes: each ring lies around its curve point.
        QuadraticBezierCurve3 line = new QuadraticBezierCurve3(new Vector3(), new Vector3(5, 0, 0), new Vector3(10, 0, 0));
        // (4 + 1) rings of (8 + 1) vertices = 45 and 4 × 8 × 2 = 64 triangles; vertex i is on ring
        // i / 9, centred at x = 2.5 × ring along the straight curve.
        check(new TubeGeometry(line, 1, 4, 8), 45, 64, new float[]{0, -1, -1, 10, 1, 1}, 0, i -> new Vector3(i / 9 * 2.5f, 0, 0));
        QuadraticBezierCurve3 bent = new QuadraticBezierCurve3(new Vector3(), new Vector3(5, 8, 0), new Vector3(10, 0, 5));
        // 7 rings × 9 = 63 vertices and 6 × 8 × 2 = 96 triangles; ring k is centred at getPoint(k
        // / 6), with integer division before the float one, and every vertex must lie 0.5 from it.
        check(new TubeGeometry(bent, 0.5f, 6, 8), 63, 96, null, 0.5f, i -> bent.getPoint(i / 9 / 6f, new Vector3()));
    }

    @Test
    public void instancedGeometryWithPerInstanceVerticesClonesAsOne() {
        InstancedGeometry points = new InstancedGeometry(new BoxGeometry(1, 1, 1), false);
        points.setVertices(new float[]{1, 2, 3, 4, 5, 6});
        InstancedGeometry clone = (InstancedGeometry) points.clone();
        // The clone must have no transforms and keep the six floats as two per-instance entries
        // with divisor 1.
        assertNull(clone.transforms);
        assertEquals(1, clone.vertices.getDivisor());
        assertEquals(2, clone.vertices.count());
    }

    @Test
    public void truncatedIcosahedronFacesAreRegular() {
        // 60 vertices as 180 floats and 32 faces, 12 pentagons first and then 20 hexagons.
        float[] v = TruncatedIcosahedronGeometry.generateVertices();
        short[][] faces = TruncatedIcosahedronGeometry.getFaces();
        int[] uses = new int[60];
        for (int f = 0; f < 32; f++) {
            assertEquals(f < 12 ? 5 : 6, faces[f].length);
            for (int k = 0; k < faces[f].length; k++) {
                uses[faces[f][k]]++;
                Vector3 p = new Vector3().fromArray(v, faces[f][k] * 3);
                // Each corner is compared with the next, wrapping from the last back to the first,
                // so every edge must be 2/3 long.
                assertEquals(2 / 3f, p.distanceTo(new Vector3().fromArray(v, faces[f][(k + 1) % faces[f].length] * 3)), 1e-5f);
            }
        }
        // Each of the 60 vertices must belong to exactly three faces.
        for (int count : uses) assertEquals(3, count);
    }

    @Test
    public void shapeWithAHoleTriangulatesToItsArea() {
        // A 10 × 10 square with a 4 × 4 hole has area 100 - 16 = 84.
        String path = "M0 0H10V10H0Z M3 3h4v4h-4z";
        ShapeGeometry flat = new ShapeGeometry(new SVGPathParser().parse(path).toShapes(), 0, 1);
        float area = 0;
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        for (int f : flat) {
            flat.getVerticesAt(f, a, b, c);
            Vector3 n = b.sub(a).cross(c.sub(a));
            // The flat triangles' winding must give normals pointing towards -z.
            assertTrue(n.z < 0);
            area += n.length() / 2;
        }
        assertEquals(84, area, 1e-3f);
        // A second argument of 2 extrudes the shape, and 84 × 2 = 168.
        assertEquals(168, new ShapeGeometry(new SVGPathParser().parse(path).toShapes(), 2, 1).getVolume(), 1e-2f);
    }
}
