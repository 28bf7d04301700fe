/*
 * Ties a list of keyframes to one bone, the one at index in the owning AnimationSet's bone array.
 * currentKeyframe is a cursor that Animation.reset places on the first or last keyframe and
 * Animation.update moves along the ring built by setKeyframes.
 */
package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.core.Cloneable;

/**
 * Represents an object in an animation timeline.
 */
public class AnimationObject implements Cloneable<AnimationObject> {
    protected AnimationKeyframe[] keyframes;
    protected AnimationKeyframe currentKeyframe;
    /**
     * Position in AnimationSet.bones of the bone these keyframes drive.
     */
    protected int index;

    public AnimationObject() {

    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setKeyframes(AnimationKeyframe... keyframes) {
        this.keyframes = keyframes;

        for (int i = 0; i < keyframes.length; i++) {
            AnimationKeyframe keyframe = keyframes[i];

            // The ends wrap around: for keyframes A, B, C, A.previous is C and C.next is A, and a
            // single keyframe links to itself.
            if (i <= 0) {
                keyframe.previous = keyframes[keyframes.length - 1];
            } else {
                keyframe.previous = keyframes[i - 1];
            }

            if (i >= keyframes.length - 1) {
                keyframe.next = keyframes[0];
            } else {
                keyframe.next = keyframes[i + 1];
            }
        }
    }

    public AnimationKeyframe[] getKeyframes() {
        return keyframes;
    }

    @Override
    public AnimationObject copy(AnimationObject source) {
        this.index = source.index;
        // The keyframes array and its keyframe objects are shared with the source, and
        // currentKeyframe stays null until reset runs.
        this.keyframes = source.keyframes;
        return this;
    }

    @Override
    public AnimationObject clone() {
        return new AnimationObject().copy(this);
    }
}
