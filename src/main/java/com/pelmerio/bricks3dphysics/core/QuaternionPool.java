/*
 * Keeps a static stack of freed quaternions so that physics code can reuse temporaries instead of
 * allocating; get pops the last one freed or makes a new one, and free pushes one back.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.math.Quaternion;

import java.util.ArrayList;

/**
 * Shared pool of temporary quaternions. A quaternion from get() keeps whatever values it had when
 * freed.
 */
public final class QuaternionPool {

    private static final QuaternionPool INSTANCE = new QuaternionPool();
    private static final ArrayList<Quaternion> free = new ArrayList<>();

    private QuaternionPool() {
    }

    public static synchronized Quaternion get() {
        int size = free.size();
        // Values are not reset, so callers set every component before reading it.
        return size > 0 ? free.remove(size - 1) : new Quaternion();
    }

    /**
     * Returns the quaternion to the pool; the returned pool allows chained frees.
     */
    public static synchronized QuaternionPool free(Quaternion quaternion) {
        // The caller must not use the quaternion after freeing it, because a later get may hand it
        // to other code.
        free.add(quaternion);
        return INSTANCE;
    }
}
