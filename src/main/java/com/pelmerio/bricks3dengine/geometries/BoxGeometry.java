/*
 * Builds the box in one pass over six sides. For each side, a row of SIDES says which axes carry
 * the quad's u, v and normal, and with which signs. The four corners go into flat position, normal
 * and UV arrays, two faces are indexed, and the arrays are then handed to the geometry setters.
 */
package com.pelmerio.bricks3dengine.geometries;

/**
 * Box centred on the origin, one quad (four vertices, two faces) per side, with normals and UVs.
 */
public class BoxGeometry extends IndexedGeometry {

    // Per side: u axis, v axis, normal axis, u direction, v direction, and the sign of the side.
    private static final int[][] SIDES = {
            {2, 1, 0, -1, -1, 1}, {2, 1, 0, 1, -1, -1},
            {0, 2, 1, 1, 1, 1}, {0, 2, 1, 1, -1, -1},
            {0, 1, 2, 1, -1, 1}, {0, 1, 2, -1, -1, -1}
    };

    public BoxGeometry(float width, float height, float depth) {
        float[] size = {width, height, depth};
        // The arrays hold 24 vertices of 3 floats, 24 UV pairs and 6 sides of 6 indices. Corners
        // are not shared, so each side keeps its own normal and UVs.
        float[] positions = new float[72];
        float[] normals = new float[72];
        float[] uvs = new float[48];
        short[] indices = new short[36];
        for (int side = 0; side < 6; side++) {
            int[] s = SIDES[side];
            int first = side * 4;
            for (int iy = 0; iy < 2; iy++) {
                for (int ix = 0; ix < 2; ix++) {
                    int vertex = first + iy * 2 + ix;
                    // Example: side 0, the +X side, with ix = iy = 0 gets x = width / 2, y =
                    // height / 2 and z = depth / 2.
                    positions[vertex * 3 + s[0]] = (ix - 0.5f) * size[s[0]] * s[3];
                    positions[vertex * 3 + s[1]] = (iy - 0.5f) * size[s[1]] * s[4];
                    positions[vertex * 3 + s[2]] = 0.5f * size[s[2]] * s[5];
                    // Only the normal axis is written; the other two components keep the array's
                    // initial zero.
                    normals[vertex * 3 + s[2]] = s[5];
                    uvs[vertex * 2] = ix;
                    // The first row sits at v = 1 and the second at v = 0.
                    uvs[vertex * 2 + 1] = 1 - iy;
                }
            }
            // Corners a, d on the first row and b, c on the second: faces (a, b, d) and (b, c, d).
            short a = (short) first, d = (short) (first + 1), b = (short) (first + 2), c = (short) (first + 3);
            System.arraycopy(new short[]{a, b, d, b, c, d}, 0, indices, side * 6, 6);
        }
        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }
}
