/*
 * Directional light holding just the color and intensity kept by the base light.
 */
package com.pelmerio.bricks3dengine.lights;

/**
 * Parallel light coming from the direction of its position, as the sun.
 */
public class DirectionalLight extends Light {

    public DirectionalLight(int color, float intensity) {
        super(color, intensity);
    }
}
