/*
 * Extends Animation to ease one value from a start value to an end value over the duration, for
 * Number values (held as Float) and Vector3 values. play and update run the base logic first,
 * which sets and advances elapsedTime, then compute currentValue from that time and call the
 * optional listener's start, update and end callbacks. Other value types leave currentValue
 * untouched.
 */
package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ValueAnimation<T> extends Animation {
    // Private properties
    private T startValue;
    private T endValue;
    private T currentValue;
    private Easing easing = Easing.linear;
    private OnAnimationListener onAnimationListener;

    public ValueAnimation() {
        
    }

    public Easing getEasing() {
        return easing;
    }

    public Animation setEasing(Easing easing) {
        this.easing = easing;
        return this;
    }

    public T getStartValue() {
        return startValue;
    }

    public void setStartValue(T startValue) {
        // Values implementing the engine's Cloneable are stored as their clone(), others by
        // reference; setEndValue does the same.
        this.startValue = startValue instanceof Cloneable ? (T) ((Cloneable) startValue).clone() : startValue;
    }

    public T getEndValue() {
        return endValue;
    }

    public void setEndValue(T endValue) {
        this.endValue = endValue instanceof Cloneable ? (T) ((Cloneable) endValue).clone() : endValue;
    }

    public T getCurrentValue() {
        return currentValue;
    }

    public OnAnimationListener getOnAnimationListener() {
        return onAnimationListener;
    }

    public void setOnAnimationListener(OnAnimationListener onAnimationListener) {
        this.onAnimationListener = onAnimationListener;
    }

    @Override
    public Animation play() {
        super.play();

        if (this.onAnimationListener != null) {
            this.onAnimationListener.onAnimationStart();
        }

        return this;
    }

    @Override
    public T update(float delta) {
        // Advances elapsedTime by delta times timeScale, wrapping it when looping or stopping at
        // the end, before the value is derived from it.
        super.update(delta);

        if (startValue instanceof Number && endValue instanceof Number) {
            float start = ((Number) startValue).floatValue();
            float end = ((Number) endValue).floatValue();

            Number value;
            // Non-negative, decreasing ranges are eased mirrored between start and end. Either way
            // the result is clamped into the start-end range below.
            if (start >= 0 && end >= 0 && start > end) {
                // With start 10 and end 2 the sum is 12, so an eased value of 2 becomes 10 and an
                // eased value of 10 becomes 2.
                value = start + end - easing.calculate(this.elapsedTime, end, start, this.duration);
            } else {
                value = easing.calculate(this.elapsedTime, start, end, this.duration);
            }

            // The result is boxed as a Float whatever Number type T is, and clamped, so start 10
            // and end 2 keep it within 2 to 10.
            currentValue = (T) (Float) Mathf.clamp(value.floatValue(), Math.min(start, end), Math.max(start, end));
        } else if (startValue instanceof Vector3 && endValue instanceof Vector3) {
            Vector3 start = (Vector3) startValue;
            Vector3 end = (Vector3) endValue;
            // The same Vector3 is reused on every update after the first, so a reference taken
            // from getCurrentValue changes in place.
            Vector3 result = currentValue != null ? (Vector3) currentValue : new Vector3();

            // Easing from 0 to 1 gives the progress, clamped to 0..1, used as the lerp factor from
            // start toward end.
            float t = Mathf.clamp01(easing.calculate(this.elapsedTime, 0, 1, this.duration));

            result.copy(start).lerp(end, t);

            currentValue = (T) result;
        }

        if (onAnimationListener != null) {
            onAnimationListener.onAnimationUpdate(delta);

            // For a non-looping run the base update has already stopped the animation when this
            // holds.
            if (hasEnded()) {
                onAnimationListener.onAnimationEnd();
            }
        }

        return currentValue;
    }

    @Override
    public Animation copy(Animation source) {
        super.copy(source);

        // A plain Animation source copies only the base fields.
        if (!(source instanceof ValueAnimation)) return this;

        ValueAnimation<T> valueAnimation = (ValueAnimation<T>) source;
        this.easing = valueAnimation.easing;
        // The easing and listener are shared with the source, while the setters give the copy its
        // own clones of Cloneable start and end values.
        this.onAnimationListener = valueAnimation.onAnimationListener;
        this.setStartValue(valueAnimation.startValue);
        this.setEndValue(valueAnimation.endValue);
        return this;
    }
}
