/*
 * Builds a Line with one segment per vertex. Each segment runs from the vertex position,
 * transformed by object3D.matrix, to that point plus the normal, transformed by the matrix's
 * normal matrix, normalised and scaled to size. Returns null when the object has no geometry. The
 * result is a snapshot, built once from the current state.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;

public class VertexNormalsHelper {

    public Line create(Object3D object3D, float size, int color, float lineWidth) {
        final Geometry objectGeometry = object3D.getGeometry();
        if (objectGeometry == null) return null;

        final Geometry geometry = new Geometry();
        // 2 points of 3 floats for each normal. The loop reads normal i for each vertex i, so the
        // vertex and normal counts must match.
        geometry.vertices.put(new float[objectGeometry.normals.count() * 2 * 3]);

        final Line line = new Line(geometry, new LineMaterial(color, lineWidth));
        final Vector3 v1 = new Vector3();
        final Vector3 v2 = new Vector3();

        // Refreshes object3D.matrix before it is read for both positions and normals.
        object3D.updateMatrix();

        final float[] normalMat = Matrix3.getInstance();
        Matrix3.getNormalMatrix(normalMat, object3D.matrix);

        int j = 0;

        for (int i = 0; i < objectGeometry.vertices.count(); i++) {
            v1.set(objectGeometry.vertices.getX(i), objectGeometry.vertices.getY(i),
                    objectGeometry.vertices.getZ(i));
            v1.applyMatrix4(object3D.matrix);

            v2.set(objectGeometry.normals.getX(i), objectGeometry.normals.getY(i),
                    objectGeometry.normals.getZ(i));
            v2.applyMatrix3(normalMat).normalize().multiply(size).add(v1);

            // j counts output points: vertex i fills slots 2i and 2i+1.
            geometry.vertices.set(j, v1.x, v1.y, v1.z);
            j++;

            geometry.vertices.set(j, v2.x, v2.y, v2.z);
            j++;
        }

        geometry.vertices.setNeedsUpdate(true);

        return line;
    }
}
