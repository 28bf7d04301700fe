/*
 * Static helpers that build, trim, grow, search and copy Java arrays. The list and set classes use
 * getNewCapacity for their growth, and clone also copies elements that implement the engine's
 * Cloneable.
 */
package com.pelmerio.bricks3dengine.core;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Helpers on Java arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isArray(Object object) {
        return object != null && object.getClass().isArray();
    }

    /**
     * A new array holding a then b; a null a counts as empty.
     */
    public static float[] addAll(float[] a, float[] b) {
        // b is cloned so that the result never shares storage with an argument.
        if (a == null) return b.clone();
        float[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * A new array without the count values from index.
     */
    public static float[] remove(float[] array, int index, int count) {
        // e.g. length 10, index 3, count 2: the result holds 8 values, the first 3 kept, then the
        // 5 values from index 5.
        float[] result = new float[array.length - count];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + count, result, index, array.length - index - count);
        return result;
    }

    /**
     * Reverses the order of the elements in place.
     */
    public static <T> void reverse(T[] array) {
        // Indexes meet in the middle; an odd middle element stays put and an empty array does
        // nothing.
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            T tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    /**
     * Identity test, so equal but distinct objects don't count.
     */
    public static <T> boolean contains(T[] array, T value) {
        for (T element : array) {
            if (element == value) return true;
        }
        return false;
    }

    public static boolean contains(byte[] array, byte value) {
        for (byte element : array) {
            if (element == value) return true;
        }
        return false;
    }

    /**
     * Capacity to grow an array of oldCapacity to so it holds at least minCapacity: one and a half
     * times the old one, or minCapacity if that is more.
     */
    public static int getNewCapacity(int oldCapacity, int minCapacity) {
        // The shift adds half the old size; e.g. 8 gives 12 and 16 gives 24. An old size of 0 or 1
        // gives no growth and so falls back to minCapacity.
        return Math.max(oldCapacity + (oldCapacity >> 1), minCapacity);
    }

    /**
     * A copy of the array (primitive or object). Elements that are Cloneable are cloned too, so a
     * Vector3[] copy shares no vectors; other elements are shared.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T array) {
        int length = Array.getLength(array);
        Object copy = Array.newInstance(array.getClass().getComponentType(), length);
        // A flat copy comes first, so primitive arrays are finished here; only Object[] copies get
        // the element pass.
        System.arraycopy(array, 0, copy, 0, length);
        if (copy instanceof Object[]) {
            Object[] elements = (Object[]) copy;
            for (int i = 0; i < length; i++) {
                // The test is against the engine's Cloneable interface, not java.lang.Cloneable;
                // null elements fail it and stay null.
                if (elements[i] instanceof Cloneable) {
                    elements[i] = ((Cloneable<?>) elements[i]).clone();
                }
            }
        }
        return (T) copy;
    }
}
