/*
 * Pairs a vertex attribute name with the buffer that feeds it. fetchLocation must run against the
 * current program before the location can be used.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

/**
 * A named vertex attribute of a shader material and the buffer bound to it.
 */
public class Attribute {

    public final String name;
    public FloatArrayBuffer value;
    /**
     * -1 until fetchLocation finds the attribute in a program.
     */
    public int location = -1;

    public Attribute(String name, FloatArrayBuffer value) {
        this.name = name;
        this.value = value;
    }

    public void fetchLocation(int program) {
        // The location becomes -1 again when the program has no active attribute of this name.
        location = GLES20.glGetAttribLocation(program, name);
    }
}
