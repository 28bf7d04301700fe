/*
 * Builds an indexed sphere from a latitude-longitude grid of vertices. Each vertex's unit
 * direction serves as its normal and, scaled by radius, as its position. Neighbouring rows are
 * joined by triangles, with only one triangle per cell in the two pole rows.
 */
package com.pelmerio.bricks3dengine.geometries;

/**
 * UV sphere centred on the origin, with rings from the top pole (+Y) to the bottom one.
 */
public class SphereGeometry extends IndexedGeometry {

    public SphereGeometry(float radius) {
        this(radius, 32, 16);
    }

    public SphereGeometry(float radius, int widthSegments, int heightSegments) {
        // Each row repeats its first vertex at u = 1, so the texture seam has its own vertices.
        int columns = widthSegments + 1;
        int count = columns * (heightSegments + 1);
        float[] positions = new float[count * 3];
        float[] normals = new float[count * 3];
        float[] uvs = new float[count * 2];
        for (int iy = 0, i = 0; iy <= heightSegments; iy++) {
            float v = iy / (float) heightSegments;
            // The pole vertices take the UV centre of the face they belong to.
            float uOffset = iy == 0 ? 0.5f / widthSegments : iy == heightSegments ? -0.5f / widthSegments : 0;
            // With widthSegments 4, the top pole vertices shift u by +0.125 and the bottom ones by
            // -0.125.
            for (int ix = 0; ix <= widthSegments; ix++, i++) {
                float u = ix / (float) widthSegments;
                // phi sweeps around Y. theta runs from 0 at +Y to π at -Y, so iy = 0 is the top
                // pole row.
                double phi = u * Math.PI * 2, theta = v * Math.PI;
                float x = (float) (-Math.cos(phi) * Math.sin(theta));
                float y = (float) Math.cos(theta);
                float z = (float) (Math.sin(phi) * Math.sin(theta));
                positions[i * 3] = x * radius;
                positions[i * 3 + 1] = y * radius;
                positions[i * 3 + 2] = z * radius;
                normals[i * 3] = x;
                normals[i * 3 + 1] = y;
                normals[i * 3 + 2] = z;
                uvs[i * 2] = u + uOffset;
                uvs[i * 2 + 1] = 1 - v;
            }
        }
        // The pole rows give one face per segment instead of two.
        short[] indices = new short[widthSegments * (heightSegments - 1) * 6];
        int j = 0;
        for (int iy = 0; iy < heightSegments; iy++) {
            for (int ix = 0; ix < widthSegments; ix++) {
                // a and b lie on row iy, and c and d on row iy + 1 below it; a and d sit one
                // column to the right of b and c.
                short a = (short) (iy * columns + ix + 1);
                short b = (short) (iy * columns + ix);
                short c = (short) ((iy + 1) * columns + ix);
                short d = (short) ((iy + 1) * columns + ix + 1);
                // In the top row a and b both sit on the pole, so a-b-d would be degenerate; in
                // the bottom row c and d do, so b-c-d is left out. With heightSegments 1 the
                // single row is both, and the index array is empty.
                if (iy != 0) {
                    indices[j++] = a;
                    indices[j++] = b;
                    indices[j++] = d;
                }
                if (iy != heightSegments - 1) {
                    indices[j++] = b;
                    indices[j++] = c;
                    indices[j++] = d;
                }
            }
        }
        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }
}
