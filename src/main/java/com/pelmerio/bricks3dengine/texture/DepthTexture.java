/*
 * Texture of a fixed size with no bitmap, filtered NEAREST for both minification and
 * magnification.
 */
package com.pelmerio.bricks3dengine.texture;

/**
 * A texture that receives the depth buffer of a render target.
 */
public class DepthTexture extends Texture {

    public DepthTexture(int width, int height) {
        this.width = width;
        this.height = height;
        setFilter(Filter.NEAREST);
    }
}
