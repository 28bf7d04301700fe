/*
 * Describes one caller-defined uniform by name, type tag and untyped value, and uploads it.
 * fetchLocation must run against the program in use before assign, because assign does nothing
 * while location is -1. The type tag decides how value is cast, so a value of the wrong Java type
 * throws ClassCastException at upload time rather than when it is set.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A named uniform of a shader material, its type and its value.
 */
public class Uniform {

    /**
     * Uniform types: i int (or boolean), f float, fv1 float array, c colour (int rgb), v2/v3/v4
     * vectors, t texture.
     */
    public enum Type {
        /**
         * Each tag fixes the expected Java type of value: Number or Boolean for i, Number for f
         * and c, float[] for fv1, Vector2, Vector3 or Vector4 for v2 to v4, and Texture for t.
         */
        i, f, fv1, c, v2, v3, v4, t
    }

    public final String name;
    public final Type type;
    /**
     * The value is not checked against type until assign runs.
     */
    public Object value;
    /**
     * -1 until fetchLocation finds the uniform in a program.
     */
    public int location = -1;

    public Uniform(String name, Type type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public void fetchLocation(int program) {
        location = GLES20.glGetUniformLocation(program, name);
    }

    /**
     * Uploads the value to the current program. A null value or a missing location is skipped.
     */
    public void assign(GLRenderer renderer) {
        if (location == -1 || value == null) {
            return;
        }
        switch (type) {
            case i:
                // A Boolean becomes 1 or 0, and any other Number is truncated by intValue; for
                // example, 2.7 gives 2.
                GLES20.glUniform1i(location, value instanceof Boolean
                        ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue());
                break;
            case f:
                GLES20.glUniform1f(location, ((Number) value).floatValue());
                break;
            case fv1: {
                float[] array = (float[]) value;
                // The whole array is sent, one float per element; for example, a 3-float array
                // fills elements 0 to 2 of the shader array.
                GLES20.glUniform1fv(location, array.length, array, 0);
                break;
            }
            case c:
                // Casting to Number rather than Integer means a Long or a Float colour value is
                // also accepted, converted through intValue.
                ColorUtils.glUniformColor(location, ((Number) value).intValue());
                break;
            case v2: {
                Vector2 v = (Vector2) value;
                GLES20.glUniform2f(location, v.x, v.y);
                break;
            }
            case v3: {
                Vector3 v = (Vector3) value;
                GLES20.glUniform3f(location, v.x, v.y, v.z);
                break;
            }
            case v4: {
                Vector4 v = (Vector4) value;
                GLES20.glUniform4f(location, v.x, v.y, v.z, v.w);
                break;
            }
            case t: {
                // A texture takes a unit from the renderer's textures for this location and name,
                // and is then bound to that unit.
                int unit = renderer.textures.setTextureUnit(location, name);
                GLTextures.bindTexture((Texture) value, unit);
                break;
            }
        }
    }
}
