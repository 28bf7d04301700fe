/*
 * Builds an indexed grid of (widthSegments + 1) * (heightSegments + 1) vertices with +Z normals
 * and UVs. gridIndices then adds two triangles per cell.
 */
package com.pelmerio.bricks3dengine.geometries;

/**
 * Plane on XY centred on the origin and facing +Z, split into a grid of segments.
 */
public class PlaneGeometry extends IndexedGeometry {

    public PlaneGeometry(float width, float height) {
        this(width, height, 1, 1);
    }

    public PlaneGeometry(float width, float height, int widthSegments, int heightSegments) {
        int columns = widthSegments + 1, rows = heightSegments + 1;
        float[] positions = new float[columns * rows * 3];
        float[] normals = new float[columns * rows * 3];
        float[] uvs = new float[columns * rows * 2];
        for (int iy = 0, i = 0; iy < rows; iy++) {
            for (int ix = 0; ix < columns; ix++, i++) {
                // x runs from -width / 2 to width / 2. y runs from height / 2 down to -height / 2
                // as iy grows, so row 0 is the top edge.
                positions[i * 3] = ix * width / widthSegments - width / 2;
                positions[i * 3 + 1] = height / 2 - iy * height / heightSegments;
                // Only z is written, because a new float array starts at zero.
                normals[i * 3 + 2] = 1;
                uvs[i * 2] = ix / (float) widthSegments;
                // The top row gets v = 1 and the bottom row v = 0.
                uvs[i * 2 + 1] = 1 - iy / (float) heightSegments;
            }
        }
        short[] indices = new short[widthSegments * heightSegments * 6];
        gridIndices(indices, 0, heightSegments, widthSegments);
        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }
}
