/*
 * Maps each wrap mode to its GLES20 constant, with an int valueOf that scans values() for the
 * reverse lookup. Texture uses CLAMP_TO_EDGE for both axes until told otherwise.
 */
package com.pelmerio.bricks3dengine.texture;

import android.opengl.GLES20;

/**
 * Texture wrap modes, each with its GL value.
 */
public enum WrapMode {
    REPEAT(GLES20.GL_REPEAT),
    CLAMP_TO_EDGE(GLES20.GL_CLAMP_TO_EDGE),
    MIRRORED_REPEAT(GLES20.GL_MIRRORED_REPEAT);

    public final int glValue;

    WrapMode(int glValue) {
        this.glValue = glValue;
    }

    /**
     * The wrap mode of the given GL value, or null when none has it.
     */
    public static WrapMode valueOf(int glValue) {
        for (WrapMode wrapMode : values()) {
            if (wrapMode.glValue == glValue) return wrapMode;
        }
        return null;
    }
}
