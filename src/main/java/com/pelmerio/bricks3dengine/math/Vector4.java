/*
 * Plain four-float holder with a setter and a writer into a float array; it has no arithmetic.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Four-component vector, e.g. an RGBA colour or a rectangle.
 */
public class Vector4 {
    public float x;
    public float y;
    public float z;
    public float w;

    public Vector4() {
    }

    public Vector4(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public Vector4 set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    /**
     * Writes four consecutive floats starting at offset, in x, y, z, w order.
     */
    public float[] toArray(float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;
        array[offset + 2] = z;
        array[offset + 3] = w;
        return array;
    }
}
