/*
 * Lays out the side vertices first, as two rows from top to bottom, and indexes them with
 * gridIndices, which numbers from vertex 0. Each requested cap then appends per-segment centre
 * vertices and a rim row, with triangles between them. i and j carry the next vertex and index
 * across both stages.
 */
package com.pelmerio.bricks3dengine.geometries;

/**
 * Cylinder or truncated cone along Y, centred on the origin, with the chosen ends capped.
 */
public class CylinderGeometry extends IndexedGeometry {

    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int radialSegments) {
        this(radiusTop, radiusBottom, height, radialSegments, CapFill.BOTH);
    }

    public CylinderGeometry(float radius, float height, int radialSegments, CapFill capFill) {
        this(radius, radius, height, radialSegments, capFill);
    }

    public CylinderGeometry(float radiusTop, float radiusBottom, float height, int radialSegments, CapFill capFill) {
        boolean top = capFill == CapFill.TOP || capFill == CapFill.BOTH;
        // A null capFill matches neither end, so both are left open.
        boolean bottom = capFill == CapFill.BOTTOM || capFill == CapFill.BOTH;
        int columns = radialSegments + 1;
        int capVertices = radialSegments + columns;
        int count = columns * 2 + (top ? capVertices : 0) + (bottom ? capVertices : 0);
        // Example: radialSegments = 8 with BOTH gives 18 side vertices and 2 * 17 cap vertices, 52
        // in all, and 48 + 48 = 96 indices.
        int indexCount = radialSegments * 6 + ((top ? 1 : 0) + (bottom ? 1 : 0)) * radialSegments * 3;
        float[] positions = new float[count * 3];
        float[] normals = new float[count * 3];
        float[] uvs = new float[count * 2];
        short[] indices = new short[indexCount];
        float halfHeight = height / 2;
        // The radius change per unit of height tilts the side normals toward the narrower end.
        // Example: radiusTop 0, radiusBottom 1 and height 1 give slope 1 and normals at 45
        // degrees, with y = 0.707.
        float slope = (radiusBottom - radiusTop) / height;
        int i = 0, j = 0;

        // Side: the top row, then the bottom row.
        for (int row = 0; row < 2; row++) {
            float radius = row == 0 ? radiusTop : radiusBottom;
            for (int x = 0; x <= radialSegments; x++, i++) {
                double theta = x / (double) radialSegments * Math.PI * 2;
                float sin = (float) Math.sin(theta), cos = (float) Math.cos(theta);
                positions[i * 3] = radius * sin;
                positions[i * 3 + 1] = row == 0 ? halfHeight : -halfHeight;
                positions[i * 3 + 2] = radius * cos;
                float length = (float) Math.sqrt(1 + slope * slope);
                normals[i * 3] = sin / length;
                normals[i * 3 + 1] = slope / length;
                normals[i * 3 + 2] = cos / length;
                uvs[i * 2] = x / (float) radialSegments;
                uvs[i * 2 + 1] = 1 - row;
            }
        }
        // The side must stay the first vertices, since the grid indices count from 0.
        j = gridIndices(indices, j, 1, radialSegments);

        // Caps: one centre vertex per segment, then the rim.
        for (int cap = 0; cap < 2; cap++) {
            if (cap == 0 ? !top : !bottom) continue;
            float sign = cap == 0 ? 1 : -1;
            float radius = cap == 0 ? radiusTop : radiusBottom;
            int centerStart = i;
            // Centre vertices keep x = z = 0 from the array's zeros. Having one per segment gives
            // each triangle its own centre.
            for (int x = 0; x < radialSegments; x++, i++) {
                positions[i * 3 + 1] = halfHeight * sign;
                normals[i * 3 + 1] = sign;
                uvs[i * 2] = uvs[i * 2 + 1] = 0.5f;
            }
            int rimStart = i;
            for (int x = 0; x <= radialSegments; x++, i++) {
                double theta = x / (double) radialSegments * Math.PI * 2;
                float sin = (float) Math.sin(theta), cos = (float) Math.cos(theta);
                positions[i * 3] = radius * sin;
                positions[i * 3 + 1] = halfHeight * sign;
                positions[i * 3 + 2] = radius * cos;
                normals[i * 3 + 1] = sign;
                uvs[i * 2] = cos * 0.5f + 0.5f;
                // The sign flips v on the bottom cap, mirroring its texture against the top's.
                uvs[i * 2 + 1] = sin * 0.5f * sign + 0.5f;
            }
            for (int x = 0; x < radialSegments; x++) {
                short c = (short) (centerStart + x), r = (short) (rimStart + x);
                // The bottom cap lists its rim corners in reverse, so its faces wind toward -Y
                // while the top's wind toward +Y.
                indices[j++] = cap == 0 ? r : (short) (r + 1);
                indices[j++] = cap == 0 ? (short) (r + 1) : r;
                indices[j++] = c;
            }
        }
        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }
}
