/*
 * Background drawn from a texture that is fixed at construction, with a scrolling flag that is
 * false by default; the setter returns the same object so calls chain.
 */
package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A texture drawn over the whole view; when animated it scrolls.
 */
public class TextureBackground extends Background {

    private final Texture texture;
    private boolean animate;

    public TextureBackground(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() {
        return texture;
    }

    public boolean isAnimate() {
        return animate;
    }

    public TextureBackground setAnimate(boolean animate) {
        this.animate = animate;
        return this;
    }
}
