package com.pelmerio.bricks3dengine.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.junit.Test;

public class AnimationTest {

    private static class Events implements OnAnimationListener {
        int starts, updates, ends;

        public void onAnimationStart() { starts++; }
        public void onAnimationUpdate(float delta) { updates++; }
        public void onAnimationEnd() { ends++; }
    }

    private static <T> ValueAnimation<T> animation(T start, T end, long milliseconds) {
        ValueAnimation<T> animation = new ValueAnimation<>();
        animation.setStartValue(start);
        animation.setEndValue(end);
        animation.setDuration(milliseconds);
        return animation;
    }

    @Test
    public void valueAnimationsEaseToTheirEndAndTellTheirListener() {
        ValueAnimation<Float> rising = animation(0f, 10f, 1000);
        Events events = new Events();
        rising.setOnAnimationListener(events);
        rising.play();
        assertEquals(2.5f, rising.update(0.25f), 1e-5f);
        assertEquals(0, events.ends);
        assertEquals(10f, rising.update(1f), 0);
        assertFalse(rising.isPlaying());
        assertEquals(1, events.starts);
        assertEquals(2, events.updates);
        assertEquals(1, events.ends);

        ValueAnimation<Float> falling = animation(1f, 0f, 2000);
        falling.play();
        assertEquals(0.75f, falling.update(0.5f), 1e-5f);
        ValueAnimation<Float> fading = animation(5f, 2f, 1000);
        fading.play();
        assertEquals(3.5f, fading.update(0.5f), 1e-5f);

        Vector3 end = new Vector3(10, 20, 0);
        ValueAnimation<Vector3> moving = animation(new Vector3(), end, 1000);
        end.set(0, 0, 0);
        moving.setEasing((time, start, stop, duration) -> start + (stop - start) * (time / duration) * (time / duration));
        moving.setLoop(true);
        moving.play();
        assertEquals(5f, moving.update(0.5f).y, 1e-5f);
        // A loop wraps 1.25 s round to 0.25 s and goes on.
        assertEquals(1.25f, moving.update(0.75f).y, 1e-5f);
        assertTrue(moving.isPlaying());
    }

    private static Animation slide(String name, float x) {
        AnimationKeyframe first = new AnimationKeyframe(), last = new AnimationKeyframe();
        last.setTime(1);
        last.position.set(x, 0, 0);
        last.quaternion.setFromAxisAngle(Vector3.up, x / 10);
        for (AnimationKeyframe keyframe : new AnimationKeyframe[]{first, last}) {
            keyframe.setUsePosition(true);
            keyframe.setUseQuaternion(true);
        }
        AnimationObject object = new AnimationObject();
        object.setKeyframes(first, last);
        Animation animation = new Animation().setName(name).setDuration(1000L).setLoop(true);
        animation.setAnimationObjects(object);
        return animation;
    }

    @Test
    public void animationSetPosesBonesAndCrossFades() {
        AnimationSet set = new AnimationSet(new Animation[]{slide("walk", 10), slide("idle", 0)}, new Bone[]{new Bone()});
        Bone bone = set.getBones()[0];
        Animation walk = set.get("walk"), idle = set.get("idle");
        walk.play();
        set.update(0.5f);
        assertEquals(5, bone.position.x, 1e-4f);
        assertEquals(0.5f, bone.quaternion.getAngle(Vector3.up), 1e-4f);
        set.update(0.5f);
        assertEquals(10, bone.position.x, 1e-4f);

        // Halfway through the fade both weigh 0.5 (the walk speed reads it) and the pose blends.
        set.crossFade("walk", "idle", 1);
        set.update(0.5f);
        assertEquals(0.5f, walk.getWeight(), 1e-5f);
        assertEquals(0.5f, idle.getWeight(), 1e-5f);
        assertEquals(2.5f, bone.position.x, 1e-4f);
        set.update(0.6f);
        assertFalse(walk.isPlaying());
        assertTrue(idle.isPlaying());
        assertEquals(1, idle.getWeight(), 0);
        assertEquals(0, bone.position.x, 1e-4f);
    }

    @Test
    public void keyframesKeepUpWithLongStepsHoldTheLastPoseAndPlayBackwards() {
        // x = 0, 1, 4, 9 every 0.25 s; the last keyframe comes before the 1 s end.
        AnimationKeyframe[] keyframes = new AnimationKeyframe[4];
        for (int i = 0; i < 4; i++) {
            keyframes[i] = new AnimationKeyframe();
            keyframes[i].setTime(i * 0.25f);
            keyframes[i].position.set(i * i, 0, 0);
            keyframes[i].setUsePosition(true);
        }
        AnimationObject object = new AnimationObject();
        object.setKeyframes(keyframes);
        Animation steps = new Animation().setName("steps").setDuration(1000L);
        steps.setAnimationObjects(object);
        AnimationSet set = new AnimationSet(new Animation[]{steps}, new Bone[]{new Bone()});
        Bone bone = set.getBones()[0];
        Animation animation = set.get("steps");
        animation.play();
        // One frame passes two keyframes.
        set.update(0.6f);
        assertEquals(6, bone.position.x, 1e-4f);
        // Past the last keyframe the pose holds there.
        set.update(0.2f);
        set.update(0.1f);
        assertEquals(9, bone.position.x, 1e-4f);

        // Backwards it starts from the end.
        animation.setTimeScale(-1).play();
        set.update(0.1f);
        assertTrue(animation.isPlaying());
        assertEquals(9, bone.position.x, 1e-4f);
        set.update(0.3f);
        assertEquals(6, bone.position.x, 1e-4f);
    }
}
