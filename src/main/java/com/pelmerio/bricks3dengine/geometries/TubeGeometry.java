/*
 * Samples the curve once per ring, carries a normal from ring to ring, and lays each ring's
 * vertices in the plane of that normal and its binormal around the curve point. Positions, normals
 * and UVs go into flat arrays in ring order, then to the base class together with grid indices.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Open tube of the given radius along a 3D curve: tubularSegments + 1 rings of radialSegments + 1
 * vertices, with normals and UVs. The rings follow frames carried along the curve without twist.
 * The curve is sampled in the constructor.
 */
public class TubeGeometry extends IndexedGeometry {

    public TubeGeometry(Curve<Vector3> path, float radius, int tubularSegments, int radialSegments) {
        // Each ring repeats its first vertex at the end, so the seam gets both v = 0 and v = 1.
        int columns = radialSegments + 1;
        float[] positions = new float[(tubularSegments + 1) * columns * 3];
        float[] normals = new float[positions.length];
        float[] uvs = new float[(tubularSegments + 1) * columns * 2];
        Vector3 point = new Vector3(), tangent = new Vector3(), previous = new Vector3(), a = new Vector3();
        Vector3 normal = new Vector3(), binormal = new Vector3(), n = new Vector3();
        Quaternion rotation = new Quaternion();
        for (int i = 0, v = 0; i <= tubularSegments; i++) {
            float u = i / (float) tubularSegments;
            // The tangent is a central difference taken 1e-4 either side of u, and is one-sided at
            // the ends, where the parameter is clamped to [0, 1].
            path.getPoint(Math.min(1, u + 1e-4f), tangent).sub(path.getPoint(Math.max(0, u - 1e-4f), a)).normalize();
            if (i == 0) {
                // The first normal is square to the tangent and to its smallest axis.
                float x = Math.abs(tangent.x), y = Math.abs(tangent.y), z = Math.abs(tangent.z);
                // Exactly one axis is set, with ties going to the earlier one; a tangent of (0, 0,
                // 1) picks (1, 0, 0).
                a.set(x <= y && x <= z ? 1 : 0, y < x && y <= z ? 1 : 0, z < x && z < y ? 1 : 0);
                normal.crossVectors(tangent, a).normalize().cross(tangent).negate();
            } else {
                // Later normals are turned by the rotation that takes the previous tangent onto
                // this one; when the tangents are parallel, the normal is kept.
                a.crossVectors(previous, tangent);
                if (a.length() > 1e-6f) {
                    // The dot is clamped because rounding can push it past 1, where acos gives
                    // NaN.
                    float angle = (float) Math.acos(Math.max(-1, Math.min(1, previous.dot(tangent))));
                    normal.applyQuaternion(rotation.setFromAxisAngle(a.normalize(), angle));
                }
            }
            binormal.crossVectors(tangent, normal);
            previous.copy(tangent);
            path.getPoint(u, point);
            for (int j = 0; j <= radialSegments; j++, v++) {
                double angle = j / (double) radialSegments * Math.PI * 2;
                // At j = 0 the direction is the negated normal, and at a quarter turn it is the
                // binormal.
                float sin = (float) Math.sin(angle), cos = (float) -Math.cos(angle);
                n.set(cos * normal.x + sin * binormal.x, cos * normal.y + sin * binormal.y, cos * normal.z + sin * binormal.z).normalize();
                n.toArray(normals, v * 3);
                positions[v * 3] = point.x + radius * n.x;
                positions[v * 3 + 1] = point.y + radius * n.y;
                positions[v * 3 + 2] = point.z + radius * n.z;
                uvs[v * 2] = u;
                uvs[v * 2 + 1] = j / (float) radialSegments;
            }
        }
        // Each quad between neighbouring rings and columns gets two triangles, so six indices.
        short[] indices = new short[tubularSegments * radialSegments * 6];
        gridIndices(indices, 0, tubularSegments, radialSegments);
        setVertices(positions);
        setNormals(normals);
        setUVs(uvs);
        setIndices(indices);
    }
}
