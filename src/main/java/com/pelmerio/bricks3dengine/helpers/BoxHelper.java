/*
 * Turns a Box3 into either a wireframe Line or a solid Mesh. getPoints writes the box corners into
 * per-instance scratch vectors, then emits them pair by pair in the order given by indices: 12
 * segments, or 72 floats. Because the scratch vectors belong to the instance, concurrent getPoints
 * calls on one instance overwrite each other's corners.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;

public class BoxHelper {

    /**
     * 12 vertex pairs: four bottom edges, four vertical edges (0-4 through 3-7), and four top
     * edges that use slots 8 to 11, which hold the same corners as 4 to 7.
     */
    public final int[] indices = new int[]{0, 1, 1, 2, 2, 3, 3, 0, 0, 4, 1, 5, 2, 6, 3, 7, 8, 9, 9, 10,
            10, 11, 11, 8};

    private final Vector3[] vectors = new Vector3[12];


    public float[] getPoints(Box3 box3) {
        // indices.length * 3 = 72 floats.
        return getPoints(box3, new float[indices.length * 3], 0);
    }

    /**
     * array needs room for 72 floats starting at offset. offset advances only inside this method,
     * and the caller's value is not changed.
     */
    public float[] getPoints(Box3 box3, float[] array, int offset) {
        for (int i = 0; i < vectors.length; i++) {
            if (vectors[i] == null) {
                vectors[i] = new Vector3();
            }
        }
        // Slots 0 to 3 hold the min-y corners and slots 4 to 7 the max-y corners, in the same x/z
        // order; slots 8 to 11 repeat 4 to 7.
        vectors[0].set(box3.min.x, box3.min.y, box3.min.z);
        vectors[1].set(box3.min.x, box3.min.y, box3.max.z);
        vectors[2].set(box3.max.x, box3.min.y, box3.max.z);
        vectors[3].set(box3.max.x, box3.min.y, box3.min.z);
        vectors[4].set(box3.min.x, box3.max.y, box3.min.z);
        vectors[5].set(box3.min.x, box3.max.y, box3.max.z);
        vectors[6].set(box3.max.x, box3.max.y, box3.max.z);
        vectors[7].set(box3.max.x, box3.max.y, box3.min.z);
        vectors[8].set(box3.min.x, box3.max.y, box3.min.z);
        vectors[9].set(box3.min.x, box3.max.y, box3.max.z);
        vectors[10].set(box3.max.x, box3.max.y, box3.max.z);
        vectors[11].set(box3.max.x, box3.max.y, box3.min.z);
        for (int i = 0; i < indices.length; i++) {
            vectors[indices[i]].toArray(array, offset);
            offset += 3;
        }
        return array;
    }

    public Line create(Box3 box, int color, float lineWidth) {
        final LineMaterial lineMaterial = new LineMaterial(color, lineWidth);
        return new Line(getPoints(box), lineMaterial);
    }

    /**
     * A box with min (0,0,0) and max (2,4,6) gives a 2 by 4 by 6 BoxGeometry whose vertices are
     * shifted to the centre (1,2,3).
     */
    public Mesh create(Box3 box, MeshMaterial material) {
        final Vector3 size = box.getSize();
        final Vector3 center = box.getCenter();
        final BoxGeometry geometry = new BoxGeometry(size.x, size.y, size.z);
        geometry.translate(center.x, center.y, center.z);
        return new Mesh(geometry, material);
    }

}
