/*
 * Ordered map with string keys, built from two parallel lists and a hash index from each key to
 * its position. put either appends a new key to both lists and records its index, or overwrites
 * the value at the recorded index. remove deletes the entry from both lists and renumbers the keys
 * that came after it. Lookup by key goes through the hash index, while a removal costs time in
 * proportion to the entries after it.
 */
package com.pelmerio.bricks3dengine.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Map from String keys to values that keeps insertion order, so entries can also be read by
 * position (keyAt, valueAt). Iterating gives the keys in order. Putting an existing key replaces
 * its value in place.
 */
public class ArrayAssoc<V> implements Iterable<String> {
    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<V> values = new ArrayList<>();
    /**
     * Kept so that indices.get(keys.get(i)) equals i for every i, with the same keys in all three
     * collections.
     */
    private final HashMap<String, Integer> indices = new HashMap<>();

    public int size() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public boolean containsKey(String key) {
        return indices.containsKey(key);
    }

    /**
     * Null when the key is missing.
     */
    public V get(String key) {
        Integer index = indices.get(key);
        // A stored null also reads as null, the same as a missing key; containsKey tells the two
        // apart.
        return index != null ? values.get(index) : null;
    }

    /**
     * defaultValue when the key is missing.
     */
    public V get(String key, V defaultValue) {
        Integer index = indices.get(key);
        // A stored null is returned as null, not as defaultValue.
        return index != null ? values.get(index) : defaultValue;
    }

    public void put(String key, V value) {
        Integer index = indices.get(key);
        if (index != null) {
            // An existing key keeps its position.
            values.set(index, value);
        } else {
            indices.put(key, keys.size());
            keys.add(key);
            values.add(value);
        }
    }

    public void putAll(ArrayAssoc<? extends V> source) {
        // Copies in source order; keys already present keep their positions and take the new
        // values.
        for (int i = 0; i < source.size(); i++) {
            put(source.keyAt(i), source.valueAt(i));
        }
    }

    /**
     * Removes the entry and returns its value, or null when the key is missing. Later entries move
     * down one position.
     */
    public V remove(String key) {
        Integer index = indices.remove(key);
        if (index == null) return null;
        // The cast to int selects ArrayList.remove(int index) and not remove(Object).
        keys.remove((int) index);
        V value = values.remove((int) index);
        // Every later key moves down one place, so its index is rewritten; removing position 1 of
        // a, b, c gives c the index 1.
        for (int i = index; i < keys.size(); i++) {
            indices.put(keys.get(i), i);
        }
        return value;
    }

    public void clear() {
        keys.clear();
        values.clear();
        indices.clear();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0..size-1.
     */
    public String keyAt(int index) {
        return keys.get(index);
    }

    public V valueAt(int index) {
        return values.get(index);
    }

    @NonNull
    @Override
    public Iterator<String> iterator() {
        return keys.iterator();
    }
}
