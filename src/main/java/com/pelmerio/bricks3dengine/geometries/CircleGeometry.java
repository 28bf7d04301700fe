/*
 * Writes a centre vertex and segments + 1 rim vertices, then indexes one triangle per segment from
 * two neighbouring rim vertices to the centre.
 */
package com.pelmerio.bricks3dengine.geometries;

/**
 * Disc on XY centred on the origin and facing +Z: a centre vertex and a fan of segments.
 */
public class CircleGeometry extends IndexedGeometry {

    public CircleGeometry(float radius, int segments) {
        float[] positions = new float[(segments + 2) * 3];
        float[] normals = new float[(segments + 2) * 3];
        float[] uvs = new float[(segments + 2) * 2];
        // The centre keeps position (0, 0, 0) from the array's zeros and takes the middle of the
        // texture.
        normals[2] = 1;
        uvs[0] = uvs[1] = 0.5f;
        // s = segments repeats the first rim point, so the fan closes without a wrapped index.
        // Example: 4 segments give 6 vertices and triangles (1,2,0) to (4,5,0).
        for (int s = 0, i = 1; s <= segments; s++, i++) {
            double angle = s / (double) segments * Math.PI * 2;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            positions[i * 3] = radius * cos;
            positions[i * 3 + 1] = radius * sin;
            normals[i * 3 + 2] = 1;
            uvs[i * 2] = (cos + 1) / 2;
            uvs[i * 2 + 1] = (sin + 1) / 2;
        }
        short[] indices = new short[segments * 3];
        for (int i = 1, j = 0; i <= segments; i++) {
            indices[j++] = (short) i;
            // Rim vertices run counterclockwise seen from +Z, so the faces wind toward +Z.
            indices[j++] = (short) (i + 1);
            indices[j++] = 0;
        }
        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }
}
