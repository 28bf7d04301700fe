/*
 * Models a triangle mesh from flat vertex floats and triangle indices, from plain vertex data, or
 * from a geometry's vertices. Bounds and radius scan the vertices, the inertia is that of the
 * local bounding box, and the drawing geometry expands the indices into unindexed triangles.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * A triangle mesh, meant for static bodies. Vertices are flat x, y, z values; without indices each
 * three consecutive vertices form a triangle.
 */
public class TrimeshShape extends Shape {

    public final float[] vertices;
    public final int[] indices;

    public TrimeshShape(float[] vertices, int[] indices) {
        super((byte) 7);
        this.vertices = vertices;
        // Without indices each vertex is used once in order, 0, 1, 2, …, so every three
        // consecutive vertices form a triangle.
        if (indices == null) {
            indices = new int[vertices.length / 3];
            for (int i = 0; i < indices.length; i++) indices[i] = i;
        }
        this.indices = indices;
        computeBoundingRadius();
    }

    public TrimeshShape(float[] vertices) {
        this(vertices, null);
    }

    public TrimeshShape(Geometry geometry) {
        this(geometry.vertices.array(0, geometry.vertices.count()), null);
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        Vector3 v = Vector3Pool.get();
        box.makeEmpty();
        // The i + 2 bound skips an incomplete trailing triple.
        for (int i = 0; i + 2 < vertices.length; i += 3) {
            box.expand(v.set(vertices[i], vertices[i + 1], vertices[i + 2]).transform(position, quaternion));
        }
        Vector3Pool.free(v);
    }

    @Override
    public void computeBoundingRadius() {
        float max = 0f;
        for (int i = 0; i + 2 < vertices.length; i += 3) {
            max = Math.max(max, vertices[i] * vertices[i] + vertices[i + 1] * vertices[i + 1]
                    + vertices[i + 2] * vertices[i + 2]);
        }
        boundingRadius = (float) Math.sqrt(max);
    }

    /**
     * Approximated by the inertia of the local bounding box.
     */
    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        Box3 box = new Box3();
        // Bounds at the origin with an identity quaternion are the local bounds of the vertices.
        computeWorldAABB(new Vector3(), new Quaternion(), box);
        BoxShape.computeLocalInertia(box.getSize().multiply(0.5f), mass, target);
    }

    @Override
    public Geometry toGeometry() {
        // Three floats per index, e.g. indices {0, 1, 2, 2, 1, 3} give 18 floats forming two
        // triangles.
        float[] array = new float[indices.length * 3];
        for (int i = 0; i < indices.length; i++) {
            System.arraycopy(vertices, indices[i] * 3, array, i * 3, 3);
        }
        return new Geometry().setVertices(array);
    }
}
