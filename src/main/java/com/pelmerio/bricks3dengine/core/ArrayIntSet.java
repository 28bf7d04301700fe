/*
 * Keeps ints in ascending order in the first size slots of a growing array, so binary search both
 * answers membership and finds insertion points.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * Set of ints kept sorted in an array, for small sets such as visited ids.
 */
public class ArrayIntSet {
    private int[] values = new int[8];
    private int size;

    /**
     * Adds value; returns false when it was already there.
     */
    public boolean put(int value) {
        int index = Arrays.binarySearch(values, 0, size, value);
        if (index >= 0) return false;
        // binarySearch gives -(insertion point) - 1 when the value is absent; e.g. {2, 5, 9} and 7
        // give -3, so index is 2 and 9 moves one slot right.
        index = -index - 1;
        if (size == values.length) {
            // Grows only when every slot is used; e.g. 8 slots become 12.
            values = Arrays.copyOf(values, ArrayUtils.getNewCapacity(values.length, size + 1));
        }
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
        return true;
    }

    public boolean contains(int value) {
        return Arrays.binarySearch(values, 0, size, value) >= 0;
    }
}
