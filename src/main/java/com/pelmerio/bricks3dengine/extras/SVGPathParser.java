package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.extras.shape.Shape;

/**
 * Parses SVG path data into a shape.
 */
public class SVGPathParser {

    public Shape parse(String content) {
        throw new UnsupportedOperationException("not written yet");
    }
}
