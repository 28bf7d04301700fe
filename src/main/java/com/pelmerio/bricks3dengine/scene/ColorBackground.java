/*
 * Background that is one solid color; setColor changes it in place and returns the same object so
 * calls can be chained.
 */
package com.pelmerio.bricks3dengine.scene;

/**
 * A plain 0xRRGGBB background.
 */
public class ColorBackground extends Background {

    private int color;

    public ColorBackground(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public ColorBackground setColor(int color) {
        this.color = color;
        return this;
    }
}
