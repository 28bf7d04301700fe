/*
 * Gives the renderer an off-screen framebuffer whose colour attachment is this texture itself, so
 * the result can later be sampled like any other texture. The setters only record which
 * attachments to build and return this for chaining. Nothing is created until bind, which builds
 * the framebuffer on its first call and only rebinds it after that. Configuration must therefore
 * be finished before the first bind, because flag changes made later are not applied to an
 * existing framebuffer. onDestroy releases the GL objects and resets the ids to zero, so a later
 * bind starts from scratch.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * An off-screen framebuffer the renderer can draw into. Its colour buffer is a texture, so it can
 * be used wherever a texture is.
 */
public class RenderTarget extends Texture {

    /**
     * Defaults are a colour texture and a depth buffer with no stencil, and these flags are read
     * only while bind builds the framebuffer.
     */
    private boolean useColorBuffer = true;
    private boolean useDepthBuffer = true;
    private boolean useStencilBuffer = false;
    private DepthTexture depthTexture;
    /**
     * Zero means the framebuffer has not been created yet, which is how bind decides whether to
     * build it.
     */
    private int framebuffer;
    /**
     * Holds the depth and/or stencil renderbuffer, or zero when no renderbuffer was needed.
     */
    private int renderbuffer;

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
     * Binds the framebuffer, first creating it with its colour texture, depth texture and render
     * buffers.
     */
    void bind() {
        // Zero doubles as "not built", so the setup below runs once for each framebuffer lifetime.
        if (framebuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
            // The framebuffer is bound before attaching, because the attach calls act on whichever
            // framebuffer is currently bound.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            if (useColorBuffer) {
                // Uploading the texture gives this texture's storage an id, which the attach call
                // then uses.
                GLTextures.uploadTexture(this, 0);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, id, 0);
            }
            if (depthTexture != null) {
                GLTextures.uploadTexture(depthTexture, 0);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, depthTexture.id, 0);
            }
            // A depth texture replaces the depth renderbuffer. For example, useDepthBuffer true
            // with a depth texture set gives depth false, so only a stencil renderbuffer can still
            // be made.
            boolean depth = useDepthBuffer && depthTexture == null;
            if (depth || useStencilBuffer) {
                GLES20.glGenRenderbuffers(1, ids, 0);
                renderbuffer = ids[0];
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
                // DEPTH24_STENCIL8 is in GLES 3 and OES_packed_depth_stencil.
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, depth && useStencilBuffer ? GLES30.GL_DEPTH24_STENCIL8
                        : depth ? GLES20.GL_DEPTH_COMPONENT16 : GLES20.GL_STENCIL_INDEX8, width, height);
                // A single renderbuffer serves both attachments. With depth and stencil it is
                // packed DEPTH24_STENCIL8 and attached twice; otherwise it holds only the one
                // format that is needed.
                if (depth) {
                    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
                }
                if (useStencilBuffer) {
                    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
                }
            }
            // Completeness is checked only when the framebuffer is first built. An unsupported
            // combination of attachments throws, with the size and the GL status code in the
            // message.
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Render target " + width + "x" + height + " is incomplete: " + status);
            }
        }
        // This runs on every call, including right after creation, and leaves this framebuffer
        // bound for the draw that follows.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
    }

    /**
     * Frees the framebuffer, its render buffers and its textures.
     */
    @Override
    public void onDestroy() {
        // Each id is reset to zero after deletion, so calling this twice does not delete the same
        // id again.
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }
        if (renderbuffer != 0) {
            GLES20.glDeleteRenderbuffers(1, new int[]{renderbuffer}, 0);
            renderbuffer = 0;
        }
        // The colour texture is released through the Texture base class, then the depth texture,
        // so every object that bind created is freed.
        super.onDestroy();
        if (depthTexture != null) depthTexture.onDestroy();
    }
}
