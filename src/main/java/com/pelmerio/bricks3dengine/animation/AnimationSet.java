package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

import java.util.ArrayList;

/**
 * The AnimationSet is made up of several animations applied to a bone set.
 */
public class AnimationSet {
    // Private properties
    private final Animation[] animations;
    private final ArrayList<AnimationSchedule> animationSchedules;

    // Protected properties
    protected final Bone[] bones;
    protected final Vector3 tmpVector = new Vector3();
    protected final Quaternion tmpQuaternion = new Quaternion();

    /**
     * Animations and bones are cloned, so this set owns its copies and leaves the passed ones
     * untouched. Use get() to obtain the playable instances.
     */
    public AnimationSet(Animation[] animations, Bone[] bones) {
        this.animationSchedules = new ArrayList<>();

        this.animations = new Animation[animations.length];
        for (int i = 0; i < animations.length; i++) {
            this.animations[i] = animations[i].clone();
            // Animation.update reads the bones and scratch objects through this back-reference.
            this.animations[i].animationSet = this;
        }

        this.bones = new Bone[bones.length];
        for (int i = 0; i < bones.length; i++) {
            // Poses are written to these copies, which are reachable through getBones().
            this.bones[i] = bones[i].clone();
        }
    }

    /**
     * Gets the animation of the given name.
     *
     * @param name The animation name.
     * @return The Animation. When a name is not found it returns null.
     */
    public Animation get(String name) {
        for (Animation animation : animations) {
            // The first match wins. getName() is never null, so a null name simply finds nothing.
            if (animation.getName().equals(name)) {
                return animation;
            }
        }

        return null;
    }

    /**
     * Stop all the animations.
     *
     * @return This object for chaining.
     */
    public synchronized AnimationSet stopAll() {
        for (Animation animation : animations) {
            animation.stop();
        }

        // Iterates backwards so that removing entries does not skip any.
        for (int i = animationSchedules.size() - 1; i >= 0; i--) {
            AnimationSchedule schedule = animationSchedules.get(i);
            schedule.cancel();
            animationSchedules.remove(schedule);
        }

        return this;
    }

    /**
     * Execute the fade in animation for the specified action.
     *
     * @param animation The animation to be faded.
     * @param time      The duration.
     * @return This object for chaining.
     */
    public synchronized AnimationSet fadeIn(Animation animation, float time) {
        // A running animation is not restarted, so it keeps its elapsed time.
        if (!animation.isPlaying()) {
            animation.play();
        }

        animationSchedules.add(new AnimationSchedule(animation, 0, 1, time));
        return this;
    }

    /**
     * Execute the fade out animation for the specified action.
     *
     * @param animation The animation to be faded.
     * @param time      The duration.
     * @return This object for chaining.
     */
    public synchronized AnimationSet fadeOut(Animation animation, float time) {
        if (!animation.isPlaying()) {
            animation.play();
        }

        animationSchedules.add(new AnimationSchedule(animation, 1, 0, time));
        return this;
    }

    /**
     * Execute the cross-fade animation for the specified actions.
     *
     * @param animationOut The animation to be faded out.
     * @param animationIn  The animation to be faded in.
     * @param time         The duration.
     * @return This object for chaining.
     */
    public synchronized AnimationSet crossFade(Animation animationOut, Animation animationIn, float time) {
        fadeOut(animationOut, time);
        fadeIn(animationIn, time);
        return this;
    }

    /**
     * Execute the cross-fade animation for the specified actions.
     *
     * @param animationOut The name of animation to be faded out.
     * @param animationIn  The name of animation to be faded in.
     * @param time         The duration.
     * @return This object for chaining.
     */
    public synchronized AnimationSet crossFade(String animationOut, String animationIn, float time) {
        // Both names must exist; an unknown name yields null from get(), which fadeOut and fadeIn
        // then dereference.
        return crossFade(get(animationOut), get(animationIn), time);
    }

    /**
     * Updates all of the animations.
     *
     * @param delta The time difference since last update (in seconds).
     */
    public synchronized void update(float delta) {
        // Update all active animation schedules.
        for (int i = animationSchedules.size() - 1; i >= 0; i--) {
            // Schedules run first, so any weight changes take effect in this frame's blend.
            AnimationSchedule schedule = animationSchedules.get(i);
            schedule.update(delta);

            if (!schedule.enabled) {
                animationSchedules.remove(schedule);
            }
        }

        // Reset blend weights.
        resetBlendWeights();

        // Update all animations.
        for (Animation animation : animations) {
            animation.update(delta);
        }
    }

    /**
     * Reset to zero all the bones blend weights.
     */
    private void resetBlendWeights() {
        if (bones == null) return;

        for (Bone bone : bones) {
            bone.positionWeight = 0;
            bone.quaternionWeight = 0;
            bone.scaleWeight = 0;
        }
    }

    /**
     * Gets the bones.
     *
     * @return The bones.
     */
    public Bone[] getBones() {
        return bones;
    }
}
