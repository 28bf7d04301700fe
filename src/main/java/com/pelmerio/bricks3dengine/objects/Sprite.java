/*
 * Holds a camera-facing sprite's display options as plain state behind chaining setters. The class
 * itself does no drawing or maths.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A rectangle that faces the camera. With a direction it turns about its center to follow that
 * direction on screen; with a fixed size, width and height are in pixels instead of world units.
 */
public class Sprite extends Object3D {

    private Vector3 direction;
    private boolean fixedSize;
    /**
     * These defaults give a unit square, or a 1×1 pixel sprite when fixedSize is set.
     */
    private float width = 1;
    private float height = 1;

    public Sprite() {
    }

    public Sprite(SpriteMaterial material) {
        this.material = material;
    }

    /**
     * Null while no direction is set.
     */
    public Vector3 getDirection() {
        return direction;
    }

    public Sprite setDirection(Vector3 direction) {
        // Null clears the direction; a non-null one is stored through clone() rather than as the
        // caller's instance.
        this.direction = direction != null ? direction.clone() : null;
        return this;
    }

    public boolean isFixedSize() {
        return fixedSize;
    }

    public Sprite setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
        return this;
    }

    public float getWidth() {
        return width;
    }

    public Sprite setWidth(float width) {
        this.width = width;
        return this;
    }

    public float getHeight() {
        return height;
    }

    public Sprite setHeight(float height) {
        this.height = height;
        return this;
    }
}
