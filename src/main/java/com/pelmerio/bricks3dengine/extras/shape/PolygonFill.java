package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.texture.DataTexture;

import java.util.List;

/**
 * Fills a polygon into the pixels of a texture.
 */
public abstract class PolygonFill {

    public static void fill(DataTexture texture, List<Vector2> points, int color, boolean antialias) {
        throw new UnsupportedOperationException("not written yet");
    }
}
