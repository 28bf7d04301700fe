/*
 * Holds one square render target, created once in the constructor with width and height both equal
 * to size. It extends Object3D so that it can be placed in the scene, and getRenderTarget returns
 * the same target every time.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;

/**
 * Renders the scene around its position into the six faces of a cube render target.
 */
public class CubeCamera extends Object3D {

    private final RenderTarget renderTarget;

    /**
     * size is the width and height of each face, in pixels.
     */
    public CubeCamera(int size) {
        renderTarget = new RenderTarget(size, size);
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }
}
