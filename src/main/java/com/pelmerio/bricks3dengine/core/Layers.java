/*
 * Holds the layers of one object as bits of a single int. Each call changes or tests that int in
 * place, and the setters return this so calls can be chained.
 */
package com.pelmerio.bricks3dengine.core;

/**
 * A 32-bit layer mask. Two masks match when they share a bit; objects start on layer 0.
 */
public class Layers {
    private int mask = 1;

    /**
     * Adds the given layer (0-31) to the mask.
     */
    public Layers set(int layer) {
        // Layer 3 gives 1 << 3 = 8, so bit 3 is set. Java uses only the low five bits of the shift
        // count.
        mask |= 1 << layer;
        return this;
    }

    public Layers unset(int layer) {
        mask &= ~(1 << layer);
        return this;
    }

    /**
     * Empties the mask and returns the bits it held, to be given back through setBits.
     */
    public int clear() {
        // Hands back the old bits so a caller can hide an object from every layer for a while and
        // then restore the same mask with setBits.
        int bits = mask;
        mask = 0;
        return bits;
    }

    public Layers setBits(int bits) {
        mask = bits;
        return this;
    }

    public boolean isSet(int layer) {
        return (mask & (1 << layer)) != 0;
    }

    /**
     * Whether the two masks share at least one layer.
     */
    public boolean isSet(Layers layers) {
        return (mask & layers.mask) != 0;
    }

    public Layers copy(Layers source) {
        mask = source.mask;
        return this;
    }
}
