/*
 * Appends ints to an array that grows by half when full, with size marking the used part. contains
 * scans linearly, so unlike ArrayIntSet the list keeps insertion order and duplicates.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * Growable list of primitive ints.
 */
public class IntList {
    private int[] values = new int[16];
    private int size;

    private void ensureCapacity(int capacity) {
        if (capacity > values.length) {
            // e.g. 16 slots with 17 needed give 24.
            values = Arrays.copyOf(values, ArrayUtils.getNewCapacity(values.length, capacity));
        }
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public void add(int a, int b) {
        ensureCapacity(size + 2);
        values[size++] = a;
        values[size++] = b;
    }

    public int get(int index) {
        if (index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return values[index];
    }

    public boolean contains(int value) {
        // Stops at size, so unused zero slots never match a search for 0.
        for (int i = 0; i < size; i++) {
            if (values[i] == value) return true;
        }
        return false;
    }

    public int size() {
        return size;
    }

    /**
     * A new array of the values.
     */
    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
