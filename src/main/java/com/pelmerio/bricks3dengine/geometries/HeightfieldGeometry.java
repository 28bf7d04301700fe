/*
 * Builds an indexed terrain mesh with one vertex per grid corner, its height taken from data. UVs
 * span the whole grid, gridIndices gives two triangles per cell, and normals are computed from the
 * finished faces.
 */
package com.pelmerio.bricks3dengine.geometries;

import org.json.JSONArray;

/**
 * Terrain grid of width x depth cells, elementSize apart, centred on the origin in x and z. data
 * holds the (width + 1) * (depth + 1) corner heights row by row: a row runs along x and rows
 * follow along z. Each cell is split along the same diagonal as HeightfieldHelper's triangles.
 */
public class HeightfieldGeometry extends IndexedGeometry {

    public HeightfieldGeometry(JSONArray data, int width, int depth, float elementSize) {
        int columns = width + 1;
        float[] positions = new float[columns * (depth + 1) * 3];
        float[] uvs = new float[columns * (depth + 1) * 2];
        for (int z = 0, i = 0; z <= depth; z++) {
            for (int x = 0; x <= width; x++, i++) {
                // Half the width is subtracted to centre the grid: with width 4, x = 0 lands at -2
                // * elementSize and x = 4 at +2 * elementSize.
                positions[i * 3] = (x - width / 2f) * elementSize;
                // optDouble gives 0 for a missing or non-numeric entry, so a short data array
                // leaves the far corners at height 0.
                positions[i * 3 + 1] = (float) data.optDouble(i, 0);
                positions[i * 3 + 2] = (z - depth / 2f) * elementSize;
                uvs[i * 2] = x / (float) width;
                // v is flipped, so the z = 0 row gets v = 1 and the last row gets v = 0.
                uvs[i * 2 + 1] = 1 - z / (float) depth;
            }
        }
        short[] indices = new short[width * depth * 6];
        gridIndices(indices, 0, depth, width);
        setVertices(positions);
        setUVs(uvs);
        setIndices(indices);
        // Normals are computed last because they need both positions and indices in place.
        computeVertexNormals();
    }
}
