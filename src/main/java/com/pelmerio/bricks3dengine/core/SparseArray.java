/*
 * containsKey relies on indexOfKey returning a negative value for a missing key.
 */
package com.pelmerio.bricks3dengine.core;

/**
 * Android's int-keyed SparseArray with a containsKey test.
 */
public class SparseArray<E> extends android.util.SparseArray<E> {

    public boolean containsKey(int key) {
        return indexOfKey(key) >= 0;
    }
}
