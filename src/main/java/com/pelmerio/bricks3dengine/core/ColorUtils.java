/*
 * Converts and adjusts colours packed as 0xAARRGGBB ints with android.graphics.Color. It also
 * moves them to and from the 0-1 floats used by GL uniforms and float arrays. Channel arithmetic
 * is rounded and then kept in 0-255 through clamp().
 */
package com.pelmerio.bricks3dengine.core;

import android.graphics.Color;
import android.opengl.GLES20;

import java.util.Random;

/**
 * Helpers on ARGB int colours. Alpha is kept unless stated.
 */
public final class ColorUtils {
    /**
     * One shared generator for randomColor.
     */
    private static final Random random = new Random();

    private ColorUtils() {
    }

    /**
     * Loads the colour's RGB into a vec3 uniform.
     */
    public static void glUniformColor(int location, int color) {
        // Alpha is dropped; e.g. 0xFF8000 loads as (1, 0.502, 0).
        GLES20.glUniform3f(location, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
    }

    public static int invert(int color) {
        return Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    /**
     * Scales the RGB channels by factor, clamped to 0-255.
     */
    public static int multiply(int color, float factor) {
        // e.g. red 200 with factor 1.5 rounds to 300 and clamps to 255; a negative factor clamps
        // every channel to 0.
        return Color.argb(Color.alpha(color),
                clamp(Math.round(Color.red(color) * factor)),
                clamp(Math.round(Color.green(color) * factor)),
                clamp(Math.round(Color.blue(color) * factor)));
    }

    /**
     * Adds amount (-1 to 1) to the HSV brightness: positive lightens, negative darkens.
     */
    public static int setBrightness(int color, float amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // V is clamped, so repeated brightening stops at 1 instead of overflowing.
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] + amount));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * HSL lightness of the colour, 0 to 1.
     */
    public static float getLightness(int color) {
        int max = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
        int min = Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
        // (max + min) / 2, scaled down by 255; e.g. pure red has max 255 and min 0, giving 0.5.
        return (max + min) / 510f;
    }

    /**
     * The RGB part as six lower-case hex digits, without '#'.
     */
    public static String toHexString(int color) {
        // The mask drops alpha and %06x pads with zeros; e.g. 0xFF0000FF gives 0000ff.
        return String.format("%06x", color & 0xFFFFFF);
    }

    /**
     * An opaque colour with random RGB.
     */
    public static int randomColor() {
        return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    /**
     * Writes r, g, b in 0-1 to array at offset.
     */
    public static float[] toFloatArray(int color, float[] array, int offset) {
        array[offset] = Color.red(color) / 255f;
        array[offset + 1] = Color.green(color) / 255f;
        array[offset + 2] = Color.blue(color) / 255f;
        return array;
    }

    /**
     * Opaque colour from r, g, b in 0-1 at array[offset].
     */
    public static int toIntColor(float[] array, int offset) {
        // e.g. 0.5 becomes 127.5 and rounds to 128; values outside 0-1 are clamped.
        return Color.rgb(clamp(Math.round(array[offset] * 255)),
                clamp(Math.round(array[offset + 1] * 255)),
                clamp(Math.round(array[offset + 2] * 255)));
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }
}
