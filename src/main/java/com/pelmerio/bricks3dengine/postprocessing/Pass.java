package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;

/**
 * A post-processing step run after the scene is drawn.
 */
public abstract class Pass {

    /**
     * Draws this pass from the read buffer, which holds the frame so far, into the write buffer,
     * or onto the screen when the write buffer is null.
     */
    public abstract void render(GLRenderer renderer, RenderTarget readBuffer, RenderTarget writeBuffer);

    /**
     * Frees the GL resources of this pass.
     */
    public void onDestroy() {
    }
}
