/*
 * Maps each texture filter to its GLES20 constant; the int valueOf added here does the reverse by
 * scanning values(), beside the enum's own valueOf(String). In GL the mipmap filters apply only to
 * minification.
 */
package com.pelmerio.bricks3dengine.texture;

import android.opengl.GLES20;

/**
 * Texture filters, each with its GL value.
 */
public enum Filter {
    NEAREST(GLES20.GL_NEAREST),
    LINEAR(GLES20.GL_LINEAR),
    NEAREST_MIPMAP_NEAREST(GLES20.GL_NEAREST_MIPMAP_NEAREST),
    LINEAR_MIPMAP_NEAREST(GLES20.GL_LINEAR_MIPMAP_NEAREST),
    NEAREST_MIPMAP_LINEAR(GLES20.GL_NEAREST_MIPMAP_LINEAR),
    LINEAR_MIPMAP_LINEAR(GLES20.GL_LINEAR_MIPMAP_LINEAR);

    public final int glValue;

    Filter(int glValue) {
        this.glValue = glValue;
    }

    /**
     * The filter of the given GL value, or null when none has it.
     */
    public static Filter valueOf(int glValue) {
        for (Filter filter : values()) {
            if (filter.glValue == glValue) return filter;
        }
        return null;
    }
}
