/*
 * Stores shorts in an array that is copied into a larger one when full, so no values are boxed.
 * toArray returns a copy trimmed to size.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * Growable list of primitive shorts, e.g. element indices.
 */
public class ShortList {
    private short[] values = new short[16];
    private int size;

    public void add(short value) {
        if (size == values.length) {
            // The new capacity comes from ArrayUtils.getNewCapacity, which is asked for at least
            // size + 1 slots.
            values = Arrays.copyOf(values, ArrayUtils.getNewCapacity(values.length, size + 1));
        }
        values[size++] = value;
    }

    public short get(int index) {
        // Indices between size and the array length are rejected, since those slots hold no added
        // value.
        if (index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return values[index];
    }

    public int size() {
        return size;
    }

    /**
     * A new array of the values.
     */
    public short[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
