/*
 * Holds the uniform name lists of each light type and looks up their locations in a linked
 * program. getUniformLocations returns null when a program uses none of a list, which lets a
 * caller skip that light type entirely.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

/**
 * The uniform names of each light type. Each name is a uniform array with one entry per light.
 */
public class LightUniforms {

    public static final String[] directionalLightUniformNames = {
            "directionalLightColor", "directionalLightDirection"
    };
    public static final String[] pointLightUniformNames = {
            "pointLightColor", "pointLightPosition", "pointLightDistance", "pointLightDecay"
    };
    public static final String[] hemisphereLightUniformNames = {
            "hemisphereLightSkyColor", "hemisphereLightGroundColor", "hemisphereLightDirection"
    };
    public static final String[] spotLightUniformNames = {
            "spotLightColor", "spotLightPosition", "spotLightDirection", "spotLightDistance",
            "spotLightDecay", "spotLightConeCos", "spotLightPenumbraCos"
    };

    /**
     * Returns the locations of the names in the program, in the same order, or null when the
     * program uses none of them.
     */
    public static int[] getUniformLocations(int program, String[] names) {
        int[] locations = new int[names.length];
        boolean found = false;
        for (int i = 0; i < names.length; i++) {
            locations[i] = GLES20.glGetUniformLocation(program, names[i]);
            // One active name is enough to return the array; the names that are not found keep -1,
            // and GL ignores uploads to -1.
            found |= locations[i] != -1;
        }
        // For example, a program that uses only pointLightColor and pointLightPosition yields {a,
        // b, -1, -1}, and a program that uses none yields null.
        return found ? locations : null;
    }
}
