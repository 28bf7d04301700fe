package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.extras.shape.Shape;

/**
 * Loads the paths of an SVG file from the assets as shapes, keyed by their id.
 */
public abstract class SVGShapeLoader {

    public static ArrayAssoc<Shape> load(Context context, String path) {
        throw new UnsupportedOperationException("not written yet");
    }
}
