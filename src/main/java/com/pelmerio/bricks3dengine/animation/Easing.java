/*
 * Interface for interpolation curves, with a straight-line curve ready as the linear constant.
 */
package com.pelmerio.bricks3dengine.animation;

/**
 * Easing curve: the value at time (0 to duration) of a change from start to end.
 */
public interface Easing {

    /**
     * A duration of zero or less returns end; time 1 of duration 4 from 0 to 10 gives 2.5.
     */
    Easing linear = (time, start, end, duration) ->
            duration > 0 ? start + (end - start) * (time / duration) : end;

    float calculate(float time, float start, float end, float duration);
}
