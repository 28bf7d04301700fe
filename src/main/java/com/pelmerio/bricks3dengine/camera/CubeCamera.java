package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;

/**
 * Renders the scene around its position into the six faces of a cube render target.
 */
public class CubeCamera extends Object3D {

    public RenderTarget getRenderTarget() {
        throw new UnsupportedOperationException("not written yet");
    }
}
