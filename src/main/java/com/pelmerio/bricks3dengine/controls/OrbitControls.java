package com.pelmerio.bricks3dengine.controls;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Orbits a camera around a target with touches: one finger rotates, two fingers pinch to zoom
 * and pan. The camera keeps looking at the target.
 */
public class OrbitControls {

    /**
     * The point the camera orbits around and looks at.
     */
    public final Vector3 target = new Vector3();
    /**
     * The camera position when the controls were created; reset returns to it.
     */
    public final Vector3 initialPosition;
    private final PerspectiveCamera camera;
    private float minDistance = 0f;
    private float maxDistance = Float.POSITIVE_INFINITY;
    private boolean enableRotate = true;
    private boolean enablePan = true;

    public OrbitControls(PerspectiveCamera camera) {
        this.camera = camera;
        this.initialPosition = camera.position.clone();
    }

    public float getMinDistance() {
        return minDistance;
    }

    public OrbitControls setMinDistance(float value) {
        minDistance = value;
        return this;
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    public OrbitControls setMaxDistance(float value) {
        maxDistance = value;
        return this;
    }

    public boolean isEnableRotate() {
        return enableRotate;
    }

    public OrbitControls setEnableRotate(boolean value) {
        enableRotate = value;
        return this;
    }

    public boolean isEnablePan() {
        return enablePan;
    }

    public OrbitControls setEnablePan(boolean value) {
        enablePan = value;
        return this;
    }

    /**
     * The camera's angle around the target's vertical axis, in radians.
     */
    public float getAzimuthalAngle() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean onTouchEvent(MotionEvent event) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void zoomIn() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void zoomOut() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Puts the camera back at its initial position, looking at the origin.
     */
    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Applies the pending rotation, zoom and pan to the camera.
     */
    public void update() {
        update(false);
    }

    /**
     * @param force Updates the camera even when nothing changed, e.g. after the target moved.
     */
    public void update(boolean force) {
        throw new UnsupportedOperationException("not written yet");
    }
}
