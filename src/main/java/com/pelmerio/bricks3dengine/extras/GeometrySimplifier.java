package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * Reduces the face count of a geometry while keeping its shape.
 */
public class GeometrySimplifier {

    /**
     * Returns a new geometry with about level times the original vertex count (0 to 1).
     */
    public Geometry simplify(Geometry geometry, float level) {
        throw new UnsupportedOperationException("not written yet");
    }
}
