/*
 * Callback interface that an animation calls once at its start, once per update with the time
 * step, and once at its end.
 */
package com.pelmerio.bricks3dengine.animation;

/**
 * Receives the progress of a ValueAnimation.
 */
public interface OnAnimationListener {

    void onAnimationStart();

    /**
     * @param delta the time step of this update, in seconds
     */
    void onAnimationUpdate(float delta);

    void onAnimationEnd();
}
