/*
 * Maps an unordered pair of ints to a value. The pair is packed into one long key that points to a
 * position in a list, so values stay in the order they were first put and can be read by position.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Values keyed by an unordered pair of ints: (i, j) and (j, i) are the same key. Entries keep
 * insertion order for valueAt.
 */
public class TupleDictionary<V> {
    private final HashMap<Long, Integer> indices = new HashMap<>();
    private final ArrayList<V> values = new ArrayList<>();

    private static long key(int i, int j) {
        int min = Math.min(i, j), max = Math.max(i, j);
        // The smaller int fills the high 32 bits and the larger one the low 32. The mask stops a
        // negative max from filling the high half with sign bits. (2, 5) and (5, 2) both give 2 <<
        // 32 | 5.
        return ((long) min << 32) | (max & 0xFFFFFFFFL);
    }

    public void put(int i, int j, V value) {
        long key = key(i, j);
        Integer index = indices.get(key);
        if (index != null) {
            // Putting an existing pair replaces its value in place and keeps its position and the
            // size.
            values.set(index, value);
        } else {
            indices.put(key, values.size());
            values.add(value);
        }
    }

    public boolean has(int i, int j) {
        return indices.containsKey(key(i, j));
    }

    public int size() {
        return values.size();
    }

    public V valueAt(int index) {
        return values.get(index);
    }
}
