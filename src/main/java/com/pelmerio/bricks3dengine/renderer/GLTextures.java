package com.pelmerio.bricks3dengine.renderer;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Uploads and binds textures, and hands out the texture units of the program in use.
 */
public class GLTextures {

    private int textureUnitCount = 0;

    /**
     * Frees the texture units, when another program is used.
     */
    public void resetTextureUnits() {
        textureUnitCount = 0;
    }

    /**
     * Takes the next free texture unit for the sampler uniform at location and returns it.
     */
    public int setTextureUnit(int location, String name) {
        int unit = textureUnitCount++;
        GLES20.glUniform1i(location, unit);
        return unit;
    }

    public static void bindTexture(Texture texture, int unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void uploadTexture(Texture texture, int unit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Copies the colour buffer of the bound render target into a new texture.
     */
    public static Texture copyTexture(RenderTarget renderTarget) {
        throw new UnsupportedOperationException("not written yet");
    }
}
