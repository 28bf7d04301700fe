/*
 * Builds the capsule as a grid of rings by columns. Each ring is a circle at one latitude of a
 * hemisphere, lifted halfLength above or below the centre. Positions, normals and UVs are written
 * in one pass, then two triangles per cell join neighbouring rings.
 */
package com.pelmerio.bricks3dengine.geometries;

/**
 * Capsule along Y centred on the origin: a cylinder closed by two hemispheres. The height is the
 * full length, caps included; the radius is clamped to half of it.
 */
public class CapsuleGeometry extends IndexedGeometry {

    public CapsuleGeometry(float radius, float height, int radialSegments) {
        radius = Math.min(radius, height / 2);
        // halfLength is the distance from the centre to each hemisphere's centre. It is 0 when the
        // radius reaches half the height, which gives a sphere.
        float halfLength = height / 2 - radius;
        // Each hemisphere has at least 2 latitude steps. Example: radialSegments = 8 gives
        // capSegments = 2, rings = 6 and columns = 9, so 54 vertices and 240 indices.
        int capSegments = Math.max(2, radialSegments / 4);
        int rings = (capSegments + 1) * 2;
        int columns = radialSegments + 1;
        float[] positions = new float[rings * columns * 3];
        float[] normals = new float[rings * columns * 3];
        float[] uvs = new float[rings * columns * 2];
        // Rings run from the bottom pole to the top one; the two middle rings bound the cylinder.
        for (int ring = 0, i = 0; ring < rings; ring++) {
            boolean upper = ring > capSegments;
            int step = upper ? ring - capSegments - 1 : ring;
            // Lower rings go from -PI/2 at the bottom pole up to 0, and upper rings from 0 to PI/2
            // at the top pole. Both equator rings have angle 0.
            double angle = (upper ? 0 : -Math.PI / 2) + step * (Math.PI / 2) / capSegments;
            float ringRadius = (float) Math.cos(angle), ringY = (float) Math.sin(angle);
            // The extra column x = radialSegments repeats x = 0 with u = 1, so the texture does
            // not wrap back across the seam.
            for (int x = 0; x <= radialSegments; x++, i++) {
                double theta = x / (double) radialSegments * Math.PI * 2;
                float sin = (float) Math.sin(theta), cos = (float) Math.cos(theta);
                normals[i * 3] = ringRadius * sin;
                normals[i * 3 + 1] = ringY;
                normals[i * 3 + 2] = ringRadius * cos;
                // Positions are the unit normal times the radius, so normals on the cylinder band
                // are horizontal.
                positions[i * 3] = radius * normals[i * 3];
                positions[i * 3 + 1] = radius * ringY + (upper ? halfLength : -halfLength);
                positions[i * 3 + 2] = radius * normals[i * 3 + 2];
                uvs[i * 2] = x / (float) radialSegments;
                uvs[i * 2 + 1] = ring / (float) (rings - 1);
            }
        }
        short[] indices = new short[(rings - 1) * radialSegments * 6];
        for (int ring = 0, j = 0; ring < rings - 1; ring++) {
            for (int x = 0; x < radialSegments; x++) {
                // a is on the ring above b, and d and c are their next columns, giving faces (a,
                // b, d) and (b, c, d).
                short a = (short) ((ring + 1) * columns + x), b = (short) (ring * columns + x);
                short c = (short) (b + 1), d = (short) (a + 1);
                indices[j++] = a;
                indices[j++] = b;
                indices[j++] = d;
                indices[j++] = b;
                indices[j++] = c;
                indices[j++] = d;
            }
        }
        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }
}
