package com.pelmerio.bricks3dengine.exporters;

import com.pelmerio.bricks3dengine.geometries.Geometry;

import java.io.File;

/**
 * Writes a geometry as a JSON model that JSONLoader reads back.
 */
public abstract class JSONExporter {

    /**
     * Returns whether the file was written.
     */
    public static boolean export(Geometry geometry, File file) {
        throw new UnsupportedOperationException("not written yet");
    }
}
