/*
 * Lets callers pass a check or action on one value and learn from the boolean whether it worked.
 */
package com.pelmerio.bricks3dengine.core;

/**
 * A function of one value that reports whether it succeeded.
 */
public interface Callback<T> {

    boolean call(T value);
}
