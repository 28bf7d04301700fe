package com.pelmerio.bricks3dengine.extras.quickhull;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Convex hull of a point cloud (quickhull). compute() keeps the hull in this object, so its
 * getters describe the last computed hull.
 */
public class QuickHull {

    /**
     * Outcome of a compute() call.
     */
    public class Result {
        public Geometry getGeometry() {
            return QuickHull.this.getGeometry(false);
        }
    }

    /**
     * Computes the hull of xyz triples.
     */
    public Result compute(float[] points) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Vector3[] getVertices() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Each face as indices into getVertices(), counterclockwise seen from outside.
     */
    public int[][] getFaces(boolean triangulate) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Geometry getGeometry(boolean indexed) {
        throw new UnsupportedOperationException("not written yet");
    }
}
