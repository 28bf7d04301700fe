package com.pelmerio.bricks3dengine.renderer;

import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * An off-screen framebuffer the renderer can draw into. Its colour buffer is a texture, so it can
 * be used wherever a texture is.
 */
public class RenderTarget extends Texture {

    private boolean useColorBuffer = true;
    private boolean useDepthBuffer = true;
    private boolean useStencilBuffer = false;
    private DepthTexture depthTexture;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isUseColorBuffer() {
        return useColorBuffer;
    }

    public RenderTarget setUseColorBuffer(boolean value) {
        useColorBuffer = value;
        return this;
    }

    public boolean isUseDepthBuffer() {
        return useDepthBuffer;
    }

    public RenderTarget setUseDepthBuffer(boolean value) {
        useDepthBuffer = value;
        return this;
    }

    public boolean isUseStencilBuffer() {
        return useStencilBuffer;
    }

    public RenderTarget setUseStencilBuffer(boolean value) {
        useStencilBuffer = value;
        return this;
    }

    public DepthTexture getDepthTexture() {
        return depthTexture;
    }

    /**
     * The depth buffer is then written into this texture.
     */
    public RenderTarget setDepthTexture(DepthTexture value) {
        depthTexture = value;
        return this;
    }

    /**
     * Frees the framebuffer, its render buffers and its textures.
     */
    @Override
    public void onDestroy() {
        throw new UnsupportedOperationException("not written yet");
    }
}
