/*
 * Recycles objects of one class: free keeps an object once, and get hands back the most recently
 * freed one or builds a fresh one by reflection. All three methods lock the pool, so threads may
 * share it.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;

/**
 * Keeps freed objects for reuse. get() hands out a kept one, or a new one made with the type's
 * no-argument constructor.
 */
public class Pool<T> {
    private final Class<T> type;
    private final ArrayList<T> freeObjects = new ArrayList<>();

    public Pool(Class<T> type) {
        this.type = type;
    }

    public synchronized T get() {
        if (!freeObjects.isEmpty()) {
            // Takes from the end, so no elements shift.
            return freeObjects.remove(freeObjects.size() - 1);
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + type.getName(), e);
        }
    }

    public synchronized void free(T object) {
        // Null and objects already kept (by equals) are skipped, so repeated frees cannot make get
        // return one object twice.
        if (object != null && !freeObjects.contains(object)) {
            freeObjects.add(object);
        }
    }

    /**
     * Forgets the kept objects.
     */
    public synchronized void clear() {
        freeObjects.clear();
    }
}
