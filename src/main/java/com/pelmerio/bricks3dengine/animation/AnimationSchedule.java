/*
 * Holds one linear weight fade for an Animation, advanced by update with frame deltas. The
 * constructor applies the start weight at once, and enabled turns false on finishing or cancel,
 * after which update does nothing.
 */
package com.pelmerio.bricks3dengine.animation;

/**
 * Fades an animation's weight linearly from one value to another over a time, as used by
 * AnimationSet's fadeIn, fadeOut and crossFade; getWeight() follows the fade, which
 * CharacterControl reads for the walk speed. When the fade ends the schedule disables itself; an
 * animation faded to 0 is stopped.
 */
public class AnimationSchedule {
    private final Animation animation;
    private final float from;
    private final float to;
    private final float duration;
    private float elapsedTime;
    public boolean enabled = true;

    public AnimationSchedule(Animation animation, float from, float to, float duration) {
        this.animation = animation;
        this.from = from;
        this.to = to;
        this.duration = duration;
        animation.setWeight(from);
    }

    public void update(float delta) {
        if (!enabled) return;
        elapsedTime += delta;
        // Fading 0 to 1 over 0.5: a delta of 0.2 gives weight 0.4, and by 0.6 elapsed the weight
        // snaps to exactly 1 with no overshoot. A duration of 0 ends on the first update.
        if (elapsedTime >= duration) {
            animation.setWeight(to);
            enabled = false;
            // Exact comparison: only a fade whose target is exactly 0 stops the animation.
            if (to == 0) animation.stop();
        } else {
            animation.setWeight(from + (to - from) * (elapsedTime / duration));
        }
    }

    /**
     * Stops the fade where it is.
     */
    public void cancel() {
        // Leaves the weight where the last update set it, and does not stop the animation.
        enabled = false;
    }
}
