package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;

/**
 * Draws lines of a colour along the edges found in the depth and normal buffers.
 */
public class EdgeDetectionPass extends Pass {

    private int color = 0x000000;
    private float lineWidth = 1f;

    public EdgeDetectionPass setColor(int value) {
        color = value;
        return this;
    }

    public EdgeDetectionPass setLineWidth(float value) {
        lineWidth = value;
        return this;
    }

    @Override
    public void render(GLRenderer renderer, RenderTarget readBuffer, RenderTarget writeBuffer) {
        throw new UnsupportedOperationException("not written yet");
    }
}
