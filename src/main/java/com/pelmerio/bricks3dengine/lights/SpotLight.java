/*
 * Spot light that adds a cone angle to the base color and intensity.
 */
package com.pelmerio.bricks3dengine.lights;

/**
 * Cone of light from its position; angle is the cone angle in radians.
 */
public class SpotLight extends Light {

    /**
     * Defaults to π / 3 radians, that is 60 degrees.
     */
    protected float angle = (float) (Math.PI / 3);

    public SpotLight(int color, float intensity) {
        super(color, intensity);
    }

    public float getAngle() {
        return angle;
    }

    public SpotLight setAngle(float angle) {
        this.angle = angle;
        return this;
    }
}
