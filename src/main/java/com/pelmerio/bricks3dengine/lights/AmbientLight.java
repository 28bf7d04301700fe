/*
 * Ambient light: only a color, with the intensity fixed at one.
 */
package com.pelmerio.bricks3dengine.lights;

/**
 * Lights every surface equally, from no direction.
 */
public class AmbientLight extends Light {

    public AmbientLight(int color) {
        super(color, 1);
    }
}
