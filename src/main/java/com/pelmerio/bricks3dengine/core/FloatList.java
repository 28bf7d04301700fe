/*
 * Appends floats to an array that grows by half when full, and tracks the used count in size. get
 * and set reach only the first size values, and toArray hands out a trimmed copy.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * Growable list of primitive floats.
 */
public class FloatList {
    private float[] values = new float[16];
    private int size;

    private void ensureCapacity(int capacity) {
        if (capacity > values.length) {
            // e.g. 16 slots with 17 needed give 24; adding 40 values to 16 asks for 56, which is
            // more than 24 and wins.
            values = Arrays.copyOf(values, ArrayUtils.getNewCapacity(values.length, capacity));
        }
    }

    public void add(float value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public void add(float x, float y) {
        ensureCapacity(size + 2);
        values[size++] = x;
        values[size++] = y;
    }

    public void add(float x, float y, float z) {
        ensureCapacity(size + 3);
        values[size++] = x;
        values[size++] = y;
        values[size++] = z;
    }

    public void addAll(float... values) {
        ensureCapacity(size + values.length);
        // Copies the whole argument in one go after a single capacity check.
        System.arraycopy(values, 0, this.values, size, values.length);
        size += values.length;
    }

    public float get(int index) {
        if (index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return values[index];
    }

    public void set(int index, float value) {
        if (index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        values[index] = value;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // Only resets the count; the array stays allocated for reuse.
        size = 0;
    }

    /**
     * A new array of the values.
     */
    public float[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
