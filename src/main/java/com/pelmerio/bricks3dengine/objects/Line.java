/*
 * Builds line-segment objects from a geometry, a flat coordinate array, a list of vectors or two
 * end points. Every convenience constructor funnels into the first one, which only stores the
 * geometry and material in the inherited Object3D fields.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;

/**
 * Line segments: each pair of vertices of the geometry is one segment.
 */
public class Line extends Object3D {

    public Line(Geometry geometry, LineMaterial material) {
        this.geometry = geometry;
        this.material = material;
    }

    /**
     * Points as x,y,z triples, taken two by two.
     */
    public Line(float[] points, LineMaterial material) {
        // Six floats make one segment, so {0,0,0, 1,0,0} is a single unit segment along x.
        this(new Geometry().setVertices(points), material);
    }

    public Line(List<Vector3> points, LineMaterial material) {
        this(toArray(points), material);
    }

    public Line(Vector3 start, Vector3 end, LineMaterial material) {
        this(start.x, start.y, start.z, end.x, end.y, end.z, material);
    }

    public Line(float x1, float y1, float z1, float x2, float y2, float z2, LineMaterial material) {
        this(new float[]{x1, y1, z1, x2, y2, z2}, material);
    }

    private static float[] toArray(List<Vector3> points) {
        // Each point takes three floats: a list of four points gives a 12-float array, with point
        // i written from offset i * 3.
        final float[] array = new float[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            points.get(i).toArray(array, i * 3);
        }
        return array;
    }
}
