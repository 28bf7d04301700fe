/*
 * Contract for value objects that can take another instance's state or duplicate themselves;
 * ArrayUtils.clone relies on it.
 */
package com.pelmerio.bricks3dengine.core;

/**
 * Objects that copy state from another instance and make copies of themselves, three.js style.
 */
public interface Cloneable<T> {

    /**
     * Copies source's state into this and returns this.
     */
    T copy(T source);

    T clone();
}
