/*
 * Tracks a 2D axis-aligned bounding box by growing its min and max corners point by point, then
 * reports its size and centre.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Axis-aligned 2D box. A new box is empty (min at +infinity, max at -infinity).
 */
public class Box2 {
    public final Vector2 min = new Vector2(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    public final Vector2 max = new Vector2(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

    public Box2 makeEmpty() {
        min.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        max.set(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        return this;
    }

    /**
     * Grows the box to hold point.
     */
    public Box2 expand(Vector2 point) {
        // On an empty box the infinities lose every comparison, so the first point becomes both
        // corners: expanding by (3, 4) gives min = max = (3, 4).
        min.set(Math.min(min.x, point.x), Math.min(min.y, point.y));
        max.set(Math.max(max.x, point.x), Math.max(max.y, point.y));
        return this;
    }

    /**
     * An empty box gives negative infinity here.
     */
    public float getWidth() {
        return max.x - min.x;
    }

    public float getHeight() {
        return max.y - min.y;
    }

    public float getCenterX() {
        return (min.x + max.x) * 0.5f;
    }

    public float getCenterY() {
        return (min.y + max.y) * 0.5f;
    }
}
