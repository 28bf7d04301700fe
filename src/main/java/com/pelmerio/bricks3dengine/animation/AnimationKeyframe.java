/*
 * A keyframe is one point on a bone's timeline: a time plus a position, scale and quaternion, each
 * switched on by its own flag. AnimationObject.setKeyframes links keyframes into a ring through
 * previous and next, which Animation.update walks to find the pair of keyframes around the elapsed
 * time.
 */
package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Represents a keyframe in an animation timeline.
 */
public class AnimationKeyframe {
    protected AnimationKeyframe previous;
    protected AnimationKeyframe next;
    protected float time;
    public final Vector3 position;
    public final Vector3 scale;
    public final Quaternion quaternion;
    protected boolean usePosition;
    protected boolean useScale;
    protected boolean useQuaternion;

    public AnimationKeyframe() {
        this.position = new Vector3();
        // Scale starts at 1, 1, 1, the identity scale, while position starts at the Vector3
        // default.
        this.scale = new Vector3(1, 1, 1);
        this.quaternion = new Quaternion();
        this.usePosition = false;
        this.useScale = false;
        this.useQuaternion = false;
    }

    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        // Negative times are clamped, so setTime(-0.5f) stores 0.
        this.time = Math.max(0, time);
    }

    public void setUsePosition(boolean usePosition) {
        this.usePosition = usePosition;
    }

    public void setUseScale(boolean useScale) {
        this.useScale = useScale;
    }

    public void setUseQuaternion(boolean useQuaternion) {
        this.useQuaternion = useQuaternion;
    }
}
