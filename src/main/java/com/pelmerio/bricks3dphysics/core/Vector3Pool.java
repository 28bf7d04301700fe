/*
 * Keeps a static stack of freed vectors for reuse as temporaries; get pops the last one freed or
 * makes a new one, and free pushes one back.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Shared pool of temporary vectors. A vector from get() keeps whatever values it had when freed.
 */
public final class Vector3Pool {

    private static final Vector3Pool INSTANCE = new Vector3Pool();
    private static final ArrayList<Vector3> free = new ArrayList<>();

    private Vector3Pool() {
    }

    public static synchronized Vector3 get() {
        int size = free.size();
        // Values are not reset, so callers set the vector before reading it.
        return size > 0 ? free.remove(size - 1) : new Vector3();
    }

    /**
     * Returns the vector to the pool; the returned pool allows chained frees.
     */
    public static synchronized Vector3Pool free(Vector3 vector) {
        // The caller must stop using the vector once it is freed.
        free.add(vector);
        return INSTANCE;
    }
}
