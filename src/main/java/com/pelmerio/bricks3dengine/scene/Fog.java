/*
 * Holds the color and the start and end distances of linear fog as plain mutable values. Each
 * setter returns the same Fog, so a fog can be built in one chained expression, and every setter
 * stores its value as given without checking it.
 */
package com.pelmerio.bricks3dengine.scene;

/**
 * Linear fog: no fog nearer than start, full color at end and beyond.
 */
public class Fog {

    private int color;
    private float start;
    private float end;

    public Fog(int color, float start, float end) {
        this.color = color;
        this.start = start;
        this.end = end;
    }

    public int getColor() {
        return color;
    }

    public Fog setColor(int color) {
        this.color = color;
        return this;
    }

    public float getStart() {
        return start;
    }

    public Fog setStart(float start) {
        this.start = start;
        return this;
    }

    public float getEnd() {
        return end;
    }

    public Fog setEnd(float end) {
        this.end = end;
        return this;
    }
}
