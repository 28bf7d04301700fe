/*
 * Builds a sphere-like mesh by splitting each of the 20 base triangles into a grid of smaller
 * triangles. Every corner is projected onto the sphere of the given radius, then setSphere adds
 * UVs and normals. subdivide, corner and setSphere are package-level, and
 * TruncatedIcosahedronGeometry reuses them with its own faces.
 */
package com.pelmerio.bricks3dengine.geometries;

/**
 * Icosahedron of the given radius whose faces are subdivided detail times and pushed onto the
 * sphere. Non-indexed, with spherical normals and UVs (flat normals when detail is 0).
 */
public class IcosahedronGeometry extends Geometry {

    /**
     * The golden ratio; paired with ±1 and 0 it places the 12 corners on three mutually
     * perpendicular rectangles.
     */
    private static final float T = (float) ((1 + Math.sqrt(5)) / 2);

    static final float[] VERTICES = {
            -1, T, 0, 1, T, 0, -1, -T, 0, 1, -T, 0,
            0, -1, T, 0, 1, T, 0, -1, -T, 0, 1, -T,
            T, 0, -1, T, 0, 1, -T, 0, -1, -T, 0, 1
    };

    /**
     * The twenty triangles, as triples of corner indices into VERTICES.
     */
    static final int[] FACES = {
            0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11,
            1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8,
            3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9,
            4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1
    };

    public IcosahedronGeometry(float radius, int detail) {
        // Each base face becomes (detail + 1)² triangles of 9 floats each, so detail 1 gives 20 *
        // 4 * 9 = 720 floats.
        float[] positions = new float[FACES.length / 3 * (detail + 1) * (detail + 1) * 9];
        for (int f = 0, p = 0; f < FACES.length; f += 3) {
            // p carries over from one face to the next, so the faces are packed back to back in
            // positions.
            p = subdivide(corner(VERTICES, FACES[f]), corner(VERTICES, FACES[f + 1]), corner(VERTICES, FACES[f + 2]),
                    detail + 1, radius, positions, p);
        }
        setSphere(this, positions, radius, detail == 0);
    }

    static float[] corner(float[] vertices, int index) {
        return new float[]{vertices[index * 3], vertices[index * 3 + 1], vertices[index * 3 + 2]};
    }

    /**
     * Writes the triangle a, b, c split into cols * cols triangles pushed onto the sphere from
     * offset p; returns the offset after them.
     */
    static int subdivide(float[] a, float[] b, float[] c, int cols, float radius, float[] positions, int p) {
        // Grid of points across the face: row i goes from lerp(a, c) to lerp(b, c).
        float[][][] v = new float[cols + 1][][];
        // Row i holds cols - i + 1 points, so the last row is the single point c, which is the
        // rows == 0 case.
        for (int i = 0; i <= cols; i++) {
            int rows = cols - i;
            v[i] = new float[rows + 1][3];
            for (int j = 0; j <= rows; j++) {
                for (int k = 0; k < 3; k++) {
                    float ac = a[k] + (c[k] - a[k]) * i / cols, bc = b[k] + (c[k] - b[k]) * i / cols;
                    v[i][j][k] = rows == 0 ? ac : ac + (bc - ac) * j / rows;
                }
            }
        }
        for (int i = 0; i < cols; i++) {
            // Row i yields 2 * (cols - i) - 1 triangles, and over all rows that sums to cols², the
            // size callers allocate. Even j takes two points of row i and one of row i + 1; odd j
            // fills the inverted gap between them.
            for (int j = 0; j < 2 * (cols - i) - 1; j++) {
                int k = j / 2;
                float[][] corners = j % 2 == 0
                        ? new float[][]{v[i][k + 1], v[i + 1][k], v[i][k]}
                        : new float[][]{v[i][k + 1], v[i + 1][k + 1], v[i + 1][k]};
                for (float[] corner : corners) {
                    // Dividing by the length puts the point on the unit sphere before it is scaled
                    // by radius, so no grid point may sit at the origin.
                    float length = (float) Math.sqrt(corner[0] * corner[0] + corner[1] * corner[1] + corner[2] * corner[2]);
                    for (int n = 0; n < 3; n++) positions[p++] = corner[n] / length * radius;
                }
            }
        }
        return p;
    }

    /**
     * Sets the positions with spherical UVs, and spherical normals unless flat.
     */
    static void setSphere(Geometry geometry, float[] positions, float radius, boolean flat) {
        float[] uvs = new float[positions.length / 3 * 2];
        for (int i = 0; i < positions.length / 3; i++) {
            float x = positions[i * 3], y = positions[i * 3 + 1], z = positions[i * 3 + 2];
            // u is the angle around Y scaled to 0..1. v is the latitude, running from 0 at -Y to 1
            // at +Y.
            uvs[i * 2] = (float) (Math.atan2(z, -x) / (2 * Math.PI) + 0.5);
            uvs[i * 2 + 1] = (float) (0.5 - Math.atan2(-y, Math.sqrt(x * x + z * z)) / Math.PI);
        }
        geometry.setVertices(positions).setUVs(uvs);
        if (flat) {
            geometry.computeVertexNormals();
        } else {
            // Every position lies at distance radius from the origin, so dividing by radius gives
            // the unit outward normal.
            float[] normals = positions.clone();
            for (int i = 0; i < normals.length; i++) normals[i] /= radius;
            geometry.setNormals(normals);
        }
    }
}
