package com.pelmerio.bricks3dengine.geometries;

import org.json.JSONArray;

/**
 * Terrain grid of width x depth cells, elementSize apart, raised by the heights in data.
 */
public class HeightfieldGeometry extends IndexedGeometry {

    public HeightfieldGeometry(JSONArray data, int width, int depth, float elementSize) {
        throw new UnsupportedOperationException("not written yet");
    }
}
