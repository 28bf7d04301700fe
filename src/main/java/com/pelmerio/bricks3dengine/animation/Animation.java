package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Bone;

/**
 * The Animation instance contains a set of animationObjects, each of which affects the position, rotation and / or scale of a Bone.
 * The purpose is to bind a Bone to a set of keyframes.
 * These keyframes represent the position, quaternion and / or scale for that point in time.
 * <p>
 * A property is only animated when both the current and the next keyframe use it.
 */
public class Animation implements Cloneable<Animation> {
    // Private properties
    private AnimationObject[] animationObjects;
    private String name = "";
    private float timeScale = 1;
    private float weight = 1;
    private boolean loop = false;
    private Object tag;

    // Protected properties
    protected float weightFactor = 1;
    protected float elapsedTime;
    protected float duration;
    protected AnimationSet animationSet;
    protected boolean playing = false;

    /**
     * Gets the name of this animation.
     *
     * @return The name of this animation.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this animation.
     *
     * @param name The name of this animation.
     * @return This animation for chaining.
     */
    public Animation setName(String name) {
        this.name = name != null ? name : "";
        return this;
    }

    /**
     * Gets the total animation time.
     *
     * @return The total animation time (in seconds).
     */
    public float getDuration() {
        return duration;
    }

    /**
     * Set the total animation time.
     *
     * @param duration The duration (in seconds).
     */
    public void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * Set the total animation time (in milliseconds).
     *
     * @param milliseconds The duration (in milliseconds).
     * @return The current instance.
     */
    public Animation setDuration(long milliseconds) {
        this.duration = milliseconds / 1000f;
        return this;
    }

    /**
     * Gets the weight of the animation.
     *
     * @return The weight.
     */
    public float getWeight() {
        return weight;
    }

    /**
     * Set the weight of the animation.
     * A weight of zero means no effect; A weight of one means full effect.
     *
     * @param weight The weight.
     * @return This object for chaining.
     */
    public Animation setWeight(float weight) {
        this.weight = weight;
        return this;
    }

    /**
     * Gets the time scale of the animation. Negative values can be set to play backwards.
     *
     * @return The time scale.
     */
    public float getTimeScale() {
        return timeScale;
    }

    /**
     * Set the time scale of the animation. Negative values can be set to play backwards. Default is 1.
     *
     * @param timeScale The time scale.
     * @return The current instance.
     */
    public Animation setTimeScale(float timeScale) {
        this.timeScale = timeScale;
        return this;
    }

    /**
     * Set the AnimationObjects that make up the Animation.
     *
     * @param animationObjects The list of AnimationObjects.
     */
    public void setAnimationObjects(AnimationObject... animationObjects) {
        this.animationObjects = animationObjects;
    }

    /**
     * Gets the AnimationObjects.
     *
     * @return The AnimationObjects.
     */
    public AnimationObject[] getAnimationObjects() {
        return animationObjects;
    }

    /**
     * Gets whether the animation should loop when it's the end or not.
     *
     * @return true when the animation should loop.
     */
    public boolean isLoop() {
        return loop;
    }

    /**
     * Sets whether the animation should loop when it's the end or not.
     *
     * @param isLoop The new value.
     * @return This object for chaining.
     */
    public Animation setLoop(boolean isLoop) {
        this.loop = isLoop;
        return this;
    }

    /**
     * Start the animation, from its end when the time scale is negative.
     *
     * @return This object for chaining.
     */
    public Animation play() {
        this.elapsedTime = timeScale < 0 ? duration : 0;
        this.weightFactor = 1;
        this.playing = true;
        this.reset();
        return this;
    }

    /**
     * Returns whether the animation is playing or not.
     *
     * @return true when the animation is playing.
     */
    public boolean isPlaying() {
        return this.playing;
    }

    /**
     * Stop the animation.
     */
    public void stop() {
        this.playing = false;
    }

    /**
     * Resets the state of all the included AnimationObjects to the first keyframe (the last one
     * when the time scale is negative).
     */
    public void reset() {
        if (animationObjects == null) return;

        for (AnimationObject animationObject : animationObjects) {
            // Every AnimationObject needs at least one keyframe, or indexing the first one throws.
            animationObject.currentKeyframe = animationObject.keyframes[timeScale < 0 ? animationObject.keyframes.length - 1 : 0];
        }
    }

    /**
     * Returns whether the animation has ended or not.
     *
     * @return true when the animation has ended.
     */
    public boolean hasEnded() {
        // Ended means outside [0, duration]; reaching exactly duration is not ended. Running
        // backwards ends once time drops below zero.
        return this.elapsedTime > this.duration || this.elapsedTime < 0;
    }

    /**
     * Gets the elapsed time since the animation started playing.
     *
     * @return The elapsed time (in seconds).
     */
    public float getElapsedTime() {
        return this.elapsedTime;
    }

    /**
     * The keyframe is searched based on the elapsed animation time.
     * The animated position, quaternion and / or scale is applied to the Bone.
     *
     * @param delta The time diference since last update (in seconds).
     * @return Always 0.
     */
    public Object update(float delta) {
        if (!playing) return 0;

        // A negative timeScale runs time backwards, and zero freezes it.
        elapsedTime += delta * timeScale;

        if (hasEnded()) {
            if (loop) {
                // Java's remainder keeps the sign of the dividend. With duration 2, 2.5 becomes
                // 0.5, while -0.3 stays -0.3 and the next step makes it 1.7.
                elapsedTime %= duration;

                if (elapsedTime < 0) {
                    elapsedTime += duration;
                }

                // The keyframe cursor only moves in the playing direction, so after wrapping it
                // must restart from the first keyframe (the last one when running backwards).
                reset();
            } else {
                // A stopped animation still applies its pose for this frame, with lerpFactor
                // clamped at the end keyframe.
                stop();
            }
        }

        // At zero weight this animation adds nothing, and the bones' accumulated weights stay
        // untouched.
        float fixedWeight = this.weight * weightFactor;
        if (fixedWeight == 0 || animationObjects == null) return 0;

        for (AnimationObject animationObject : animationObjects) {
            // animationSet is only set on the clones made by AnimationSet. Index must be a valid
            // position in its bones array.
            Bone sceneBone = animationSet.bones[animationObject.index];
            AnimationKeyframe currentKeyframe = animationObject.currentKeyframe;

            // Move to the last keyframe that elapsedTime has reached, as many as it passed, but
            // not round the ring past the last keyframe (the first when running backwards).
            while (timeScale > 0 && currentKeyframe.next != animationObject.keyframes[0] && currentKeyframe.next.time <= elapsedTime) {
                currentKeyframe = currentKeyframe.next;
                animationObject.currentKeyframe = currentKeyframe;
            }
            while (timeScale < 0 && currentKeyframe != animationObject.keyframes[0] && currentKeyframe.previous.time >= elapsedTime) {
                currentKeyframe = currentKeyframe.previous;
                animationObject.currentKeyframe = currentKeyframe;
            }

            // Calculate the progress between the two keyframes. A zero timeScale keeps the forward
            // pair, so a paused pose holds where it is.
            AnimationKeyframe nextKeyframe = timeScale >= 0 ? currentKeyframe.next : currentKeyframe.previous;
            // Example: keyframes at 1s and 2s with elapsedTime 1.25 gives 0.25. The result is
            // clamped to [0, 1].
            float lerpFactor = Mathf.clamp01((elapsedTime - currentKeyframe.time) / (nextKeyframe.time - currentKeyframe.time));

            // Apply position
            if (currentKeyframe.usePosition && nextKeyframe.usePosition) {
                currentKeyframe.position.lerp(nextKeyframe.position, lerpFactor, animationSet.tmpVector);
                // Running weighted average: the new sample gets weight / (accumulated + weight).
                // The first animation gets factor 1 and replaces the pose; a second one of equal
                // weight gets 0.5. This relies on AnimationSet zeroing the weights before each
                // frame.
                sceneBone.position.lerp(animationSet.tmpVector, fixedWeight / (sceneBone.positionWeight + fixedWeight));
                sceneBone.positionWeight += fixedWeight;
            }

            // Apply quaternion
            if (currentKeyframe.useQuaternion && nextKeyframe.useQuaternion) {
                // tmpVector and tmpQuaternion are scratch objects shared by all animations of the
                // set.
                animationSet.tmpQuaternion.copy(currentKeyframe.quaternion).slerp(nextKeyframe.quaternion, lerpFactor);

                if (sceneBone.quaternionWeight == 0) {
                    // The first contribution replaces the rotation outright instead of slerping
                    // from last frame's pose.
                    sceneBone.quaternion.copy(animationSet.tmpQuaternion);
                    sceneBone.quaternionWeight = fixedWeight;
                } else {
                    sceneBone.quaternion.slerp(animationSet.tmpQuaternion, fixedWeight / (sceneBone.quaternionWeight + fixedWeight));
                    sceneBone.quaternionWeight += fixedWeight;
                }
            }

            // Apply scale
            if (currentKeyframe.useScale && nextKeyframe.useScale) {
                currentKeyframe.scale.lerp(nextKeyframe.scale, lerpFactor, animationSet.tmpVector);
                sceneBone.scale.lerp(animationSet.tmpVector, fixedWeight / (sceneBone.scaleWeight + fixedWeight));
                sceneBone.scaleWeight += fixedWeight;
            }
        }

        return 0;
    }

    @Override
    public Animation copy(Animation source) {
        this.loop = source.loop;
        this.duration = source.duration;
        this.name = source.name;
        this.timeScale = source.timeScale;

        // source must have animationObjects set. Weight, tag and playing state are not copied.
        this.animationObjects = new AnimationObject[source.animationObjects.length];

        for (int i = 0; i < this.animationObjects.length; i++) {
            // Each clone gets its own keyframe cursor, but the keyframe arrays themselves stay
            // shared.
            this.animationObjects[i] = source.animationObjects[i].clone();
        }

        return this;
    }

    @Override
    public Animation clone() {
        return new Animation().copy(this);
    }

    public Object getTag() {
        return this.tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
