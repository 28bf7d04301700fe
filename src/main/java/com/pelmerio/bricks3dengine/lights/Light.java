/*
 * Base light state: a color and an intensity with chained setters, placed in the scene as an
 * Object3D.
 */
package com.pelmerio.bricks3dengine.lights;

import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * Base of the lights: a color (0xRRGGBB) and an intensity. Directional lights shine from their
 * position toward the origin.
 */
public abstract class Light extends Object3D {

    protected int color;
    protected float intensity;

    protected Light(int color, float intensity) {
        this.color = color;
        this.intensity = intensity;
    }

    public int getColor() {
        return color;
    }

    /**
     * The setters return Light, so chaining them on a subclass gives back the base type.
     */
    public Light setColor(int color) {
        this.color = color;
        return this;
    }

    public float getIntensity() {
        return intensity;
    }

    public Light setIntensity(float intensity) {
        this.intensity = intensity;
        return this;
    }
}
