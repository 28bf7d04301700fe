/*
 * Builds a truncated icosahedron mesh in three stages. edgeIndices numbers every directed
 * icosahedron edge, generateVertices places a point a third of the way along each, and getFaces
 * gathers those points into pentagons and hexagons. The constructor then fans each chosen face
 * from its centre, subdivides each fan triangle and projects the result onto the sphere.
 * edgeIndices is rebuilt on every call with the same numbering, which the two public methods rely
 * on to agree.
 */
package com.pelmerio.bricks3dengine.geometries;

import java.util.Arrays;

/**
 * Truncated icosahedron (soccer ball): 12 pentagons and 20 hexagons on a sphere. Its vertices lie
 * a third of the way along each edge of an icosahedron: the pentagons sit on the icosahedron's
 * corners and the hexagons on its faces.
 */
public class TruncatedIcosahedronGeometry extends Geometry {

    /**
     * faceType 1 builds the pentagons, 2 the hexagons, 3 both. Each face is a fan of triangles
     * around its centre, subdivided as IcosahedronGeometry does and pushed onto the sphere.
     */
    public TruncatedIcosahedronGeometry(float radius, int detail, int faceType) {
        float[] vertices = generateVertices();
        int cols = detail + 1, count = 0;
        short[][] faces = getFaces();
        for (int f = 0; f < faces.length; f++) {
            // The first 12 faces are pentagons and test bit 1; the rest are hexagons and test bit
            // 2. count sums the fan triangles of the faces that are kept.
            if ((faceType & (f < 12 ? 1 : 2)) != 0) count += faces[f].length;
        }
        // Each fan triangle becomes cols² triangles of 9 floats. faceType 3 with detail 0 gives
        // (12 * 5 + 20 * 6) * 9 = 1620 floats.
        float[] positions = new float[count * cols * cols * 9];
        for (int f = 0, p = 0; f < faces.length; f++) {
            if ((faceType & (f < 12 ? 1 : 2)) == 0) continue;
            short[] face = faces[f];
            float[] center = new float[3];
            for (short index : face) {
                // The centre is the average of the face's corners. It lies inside the sphere and
                // only reaches the surface through subdivide.
                for (int k = 0; k < 3; k++) center[k] += vertices[index * 3 + k] / face.length;
            }
            for (int i = 0; i < face.length; i++) {
                p = IcosahedronGeometry.subdivide(center, IcosahedronGeometry.corner(vertices, face[i]),
                        IcosahedronGeometry.corner(vertices, face[(i + 1) % face.length]), cols, radius, positions, p);
            }
        }
        // Normals always come from the positions here, whatever the detail.
        IcosahedronGeometry.setSphere(this, positions, radius, false);
    }

    /**
     * The 60 vertices as xyz triples, not normalized: for each directed icosahedron edge a-b, the
     * point (2a + b) / 3, in the order of getFaces' indices.
     */
    public static float[] generateVertices() {
        float[] vertices = new float[60 * 3];
        int[] index = edgeIndices();
        float[] v = IcosahedronGeometry.VERTICES;
        // e encodes the directed pair as a * 12 + b; pairs that are not edges keep index -1 and
        // are skipped.
        for (int e = 0; e < 144; e++) {
            if (index[e] < 0) continue;
            int a = e / 12, b = e % 12;
            // The point (2a + b) / 3 lies a third of the way from a towards b, so it belongs to
            // a's pentagon.
            for (int k = 0; k < 3; k++) vertices[index[e] * 3 + k] = (2 * v[a * 3 + k] + v[b * 3 + k]) / 3;
        }
        return vertices;
    }

    // Vertex index of the directed icosahedron edge a-b at a * 12 + b, or -1.
    private static int[] edgeIndices() {
        int[] index = new int[144];
        Arrays.fill(index, -1);
        int[] faces = IcosahedronGeometry.FACES;
        for (int i = 0, n = 0; i < faces.length; i++) {
            // At a face's third corner the edge wraps back to its first corner, so i walks edges
            // a-b, b-c and c-a.
            int a = faces[i], b = faces[i % 3 == 2 ? i - 2 : i + 1];
            // Both directions of an edge are numbered the first time it is seen, so the 30 edges
            // give indices 0 to 59.
            if (index[a * 12 + b] < 0) index[a * 12 + b] = n++;
            if (index[b * 12 + a] < 0) index[b * 12 + a] = n++;
        }
        return index;
    }

    /**
     * The 32 faces as indices into generateVertices(), counterclockwise seen from outside: the
     * pentagons, then the hexagons.
     */
    public static short[][] getFaces() {
        int[] index = edgeIndices();
        int[] faces = IcosahedronGeometry.FACES;
        short[][] result = new short[32][];
        for (int a = 0; a < 12; a++) {
            // Around corner a, the face (a, b, c) leads from neighbour b to neighbour c.
            int[] next = new int[12];
            int start = -1;
            for (int i = 0; i < faces.length; i += 3) {
                for (int k = 0; k < 3; k++) {
                    if (faces[i + k] == a) {
                        // For each face around a, b is the corner after a and next[b] the one
                        // after b. Because the faces wind counterclockwise, following next from
                        // any neighbour visits all 5 neighbours in order. start ends as the last
                        // neighbour found.
                        start = faces[i + (k + 1) % 3];
                        next[start] = faces[i + (k + 2) % 3];
                    }
                }
            }
            result[a] = new short[5];
            // The k-th pentagon vertex is the point near a on the edge towards its k-th neighbour.
            for (int k = 0, b = start; k < 5; k++, b = next[b]) result[a][k] = (short) index[a * 12 + b];
        }
        for (int f = 0; f < 20; f++) {
            int a = faces[f * 3], b = faces[f * 3 + 1], c = faces[f * 3 + 2];
            // The hexagon takes the two points on each edge of face a, b, c, in order around it:
            // near a then near b on edge a-b, near b then near c on b-c, and near c then near a on
            // c-a.
            result[12 + f] = new short[]{(short) index[a * 12 + b], (short) index[b * 12 + a], (short) index[b * 12 + c],
                    (short) index[c * 12 + b], (short) index[c * 12 + a], (short) index[a * 12 + c]};
        }
        return result;
    }
}
