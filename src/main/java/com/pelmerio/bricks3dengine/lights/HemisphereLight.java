/*
 * Hemisphere light: the base color serves as the sky color, alongside a separate ground color.
 */
package com.pelmerio.bricks3dengine.lights;

/**
 * Sky color from above (along its position) fading to the ground color from below.
 */
public class HemisphereLight extends Light {

    protected int groundColor;

    public HemisphereLight(int skyColor, int groundColor, float intensity) {
        super(skyColor, intensity);
        this.groundColor = groundColor;
    }

    public int getGroundColor() {
        return groundColor;
    }

    /**
     * Returns this typed as HemisphereLight, so calls can be chained.
     */
    public HemisphereLight setGroundColor(int groundColor) {
        this.groundColor = groundColor;
        return this;
    }
}
