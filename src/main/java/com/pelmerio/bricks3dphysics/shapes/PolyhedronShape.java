/*
 * Models a convex polyhedron from vertices and faces, given directly, from flat builder data, or
 * as the convex hull of a geometry's vertices. Bounds, radius and support points come from the
 * vertices, the inertia from their local bounding box, and the drawing triangles from the faces.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * A convex polyhedron given by its vertices and its faces, each face a list of vertex indices
 * counter-clockwise seen from outside.
 */
public class PolyhedronShape extends Shape implements ConvexShape {

    /**
     * Flat vertex data (x, y, z per vertex) and faces from which a shape is built. The vertices
     * may be changed in place before building.
     */
    public static class Builder {
        /**
         * Both arrays are kept by reference until a shape is built from them.
         */
        private final float[] vertices;
        private final int[][] faces;

        public Builder(float[] vertices, int[][] faces) {
            this.vertices = vertices;
            this.faces = faces;
        }

        public float[] getVertices() {
            return vertices;
        }
    }

    public final Vector3[] vertices;
    public final int[][] faces;

    public PolyhedronShape(Vector3[] vertices, int[][] faces) {
        super((byte) 5);
        this.vertices = vertices;
        this.faces = faces;
        computeBoundingRadius();
    }

    public PolyhedronShape(Builder builder) {
        // The builder's float data becomes Vector3 objects; the faces array is shared with the
        // builder, not copied.
        this(toVectors(builder.vertices), builder.faces);
    }

    /**
     * The convex hull of the geometry's vertices.
     */
    public PolyhedronShape(Geometry geometry) {
        super((byte) 5);
        QuickHull hull = new QuickHull();
        // The hull is built from the flat vertex floats, so a concave geometry becomes its convex
        // hull.
        hull.compute(geometry.vertices.array(0, geometry.vertices.count()));
        vertices = hull.getVertices();
        faces = hull.getFaces(false);
        computeBoundingRadius();
    }

    private static Vector3[] toVectors(float[] array) {
        // A trailing incomplete triple of floats is dropped by the integer division.
        Vector3[] vectors = new Vector3[array.length / 3];
        for (int i = 0; i < vectors.length; i++) {
            vectors[i] = new Vector3(array[i * 3], array[i * 3 + 1], array[i * 3 + 2]);
        }
        return vectors;
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        Vector3 v = Vector3Pool.get();
        box.makeEmpty();
        for (Vector3 vertex : vertices) {
            box.expand(v.copy(vertex).transform(position, quaternion));
        }
        Vector3Pool.free(v);
    }

    @Override
    public void computeBoundingRadius() {
        float max = 0f;
        for (Vector3 vertex : vertices) {
            // Squared lengths are compared, so only one square root is taken at the end.
            max = Math.max(max, vertex.lengthSq());
        }
        boundingRadius = (float) Math.sqrt(max);
    }

    /**
     * Approximated by the inertia of the local bounding box.
     */
    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        Box3 box = new Box3();
        box.makeEmpty();
        for (Vector3 vertex : vertices) {
            box.expand(vertex);
        }
        // Only the box size feeds the inertia; where the box sits relative to the shape origin
        // does not enter.
        Vector3 halfExtents = box.getSize().multiply(0.5f);
        BoxShape.computeLocalInertia(halfExtents, mass, target);
    }

    /**
     * Each face becomes a triangle fan.
     */
    @Override
    public Geometry toGeometry() {
        int count = 0;
        for (int[] face : faces) {
            // A face of n vertices gives n - 2 fan triangles and faces under 3 vertices give none;
            // a box's 6 quads give 12 triangles, or 108 floats.
            count += Math.max(0, face.length - 2);
        }
        float[] array = new float[count * 9];
        int k = 0;
        for (int[] face : faces) {
            for (int i = 1; i < face.length - 1; i++) {
                for (int index : new int[]{face[0], face[i], face[i + 1]}) {
                    array[k++] = vertices[index].x;
                    array[k++] = vertices[index].y;
                    array[k++] = vertices[index].z;
                }
            }
        }
        return new Geometry().setVertices(array);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 target) {
        // A tie keeps the first vertex found; with no vertices target is left unchanged.
        float max = -Float.MAX_VALUE;
        for (Vector3 vertex : vertices) {
            float dot = vertex.dot(direction);
            if (dot > max) {
                max = dot;
                target.copy(vertex);
            }
        }
    }
}
