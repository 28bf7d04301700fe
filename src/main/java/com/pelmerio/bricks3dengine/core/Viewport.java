/*
 * A plain mutable rectangle. set fills all four fields and returns this for chaining, and aspect
 * gives the width-to-height ratio, so 1920 by 1080 gives about 1.78.
 */
package com.pelmerio.bricks3dengine.core;

/**
 * Rectangle of the surface drawn into, in pixels.
 */
public class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;

    public Viewport set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * width / height; 1 while the height is 0.
     */
    public float aspect() {
        return height != 0 ? width / (float) height : 1f;
    }
}
