/*
 * Base of every segment a Path stores and samples by t.
 */
package com.pelmerio.bricks3dengine.extras.shape;

/**
 * Parametric curve: getPoint maps t in [0, 1] from the start to the end of the curve.
 */
public abstract class Curve<T> {

    public abstract T getPoint(float t, T target);
}
