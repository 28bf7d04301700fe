/*
 * Pairs each box face with the matching axis constant of Vector3, so code can loop over
 * Side.values() and get one direction per face.
 */
package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The six faces of a box, or the six axis directions.
 */
public enum Side {
    FORWARD(Vector3.forward), BACK(Vector3.back), LEFT(Vector3.left), RIGHT(Vector3.right),
    UP(Vector3.up), DOWN(Vector3.down);

    private final Vector3 direction;

    Side(Vector3 direction) {
        this.direction = direction;
    }

    /**
     * The shared unit vector of this side (one of Vector3's axis constants): copy it before
     * changing it.
     */
    public Vector3 getDirection() {
        return direction;
    }
}
