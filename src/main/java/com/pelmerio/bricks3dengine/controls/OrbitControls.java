/*
 * Turns touch gestures into pending changes to a perspective camera's spherical position around
 * target. onTouchEvent and the zoom methods add to thetaDelta, phiDelta, scale and panOffset and
 * set changed. update turns the current offset from target into radius, azimuth and polar angle,
 * applies and clamps the pending deltas, writes the new position and orientation, and then clears
 * the pending state. The methods that share this state are synchronized, so the touch thread and
 * the draw thread can both call them.
 */
package com.pelmerio.bricks3dengine.controls;

import android.content.res.Resources;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Orbits a camera around a target with touches: one finger rotates, two fingers pinch to zoom
 * and pan. The camera keeps looking at the target. Touches only gather the changes; update
 * applies them, on the thread that draws.
 */
public class OrbitControls {

    /**
     * Keeps the polar angle off the poles and the radius off zero in update.
     */
    private static final float EPSILON = 0.000001f;
    /**
     * Each zoomIn divides, and each zoomOut multiplies, the distance by this factor at the next
     * update.
     */
    private static final float ZOOM_SCALE = 1.25f;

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
    private final Vector3 offset = new Vector3();
    private final Vector3 panOffset = new Vector3();
    private final Vector3 vector = new Vector3();
    /**
     * Changes pending since the last update: azimuth and polar deltas in radians, and a distance
     * multiplier where 1 means no zoom.
     */
    private float thetaDelta, phiDelta, scale = 1;
    private boolean changed;
    /**
     * The fingers of the gesture (0, 1 or 2), where the one finger was, and the distance and
     * midpoint of the two.
     */
    private int fingers;
    private float lastX, lastY, lastDistance;

    public OrbitControls(PerspectiveCamera camera) {
        this.camera = camera;
        this.initialPosition = camera.position.clone();
        // The camera turns to face target, which starts at the origin.
        camera.lookAt(target);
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
    public synchronized float getAzimuthalAngle() {
        offset.subVectors(camera.position, target);
        // The angle is 0 when the camera is on the +z side of the target.
        return (float) Math.atan2(offset.x, offset.z);
    }

    /**
     * One finger rotates (a drag across the screen height turns a full circle), or pans when
     * rotation is off; two fingers zoom by the change of their distance and pan by their
     * midpoint.
     */
    public synchronized boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fingers = 1;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a two-finger gesture; a third finger does not
                // reset it.
                if (event.getPointerCount() == 2) {
                    fingers = 2;
                    // The starting distance and midpoint are taken here so the first move is
                    // measured from them, not from the one-finger position.
                    lastDistance = distance(event);
                    lastX = (event.getX(0) + event.getX(1)) / 2;
                    lastY = (event.getY(0) + event.getY(1)) / 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The pointer count check guards the reads of index 1.
                if (fingers == 2 && event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    // Spreading the fingers shrinks scale and brings the camera closer; going from
                    // 100 to 200 px apart multiplies scale by 0.5. A zero distance is skipped so
                    // the ratio stays finite.
                    if (distance > 0 && lastDistance > 0) scale *= lastDistance / distance;
                    lastDistance = distance;
                    float x = (event.getX(0) + event.getX(1)) / 2, y = (event.getY(0) + event.getY(1)) / 2;
                    if (enablePan) pan(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    changed = true;
                } else if (fingers == 1) {
                    float dx = event.getX() - lastX, dy = event.getY() - lastY;
                    if (enableRotate) {
                        // The drag is measured against the screen height, and a drag over the full
                        // height turns 2*PI; with a height of 2000 px, a 500 px drag turns PI/2.
                        float size = Resources.getSystem().getDisplayMetrics().heightPixels;
                        // A drag to the right lowers theta; a drag down lowers phi, moving the
                        // camera towards the top pole.
                        thetaDelta -= (float) (2 * Math.PI * dx / size);
                        phiDelta -= (float) (2 * Math.PI * dy / size);
                        changed = true;
                    } else if (enablePan) {
                        pan(dx, dy);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    // With two pointers the indices are 0 and 1, so the finger that stays is at 1
                    // - actionIndex; its position becomes the new one-finger start, which avoids a
                    // jump.
                    int remaining = 1 - event.getActionIndex();
                    fingers = 1;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fingers = 0;
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * Moves the target and camera so the point under the fingers follows them.
     */
    private void pan(float dx, float dy) {
        // The world size of one pixel at the target's depth: the visible height there is 2 *
        // distance * tan(fov / 2), spread over the screen height. Distance 10, fov 90 and a height
        // of 1000 px give 0.02 per pixel.
        float distance = offset.subVectors(camera.position, target).length();
        float unit = 2 * distance * (float) Math.tan(Math.toRadians(camera.getFOV() / 2))
                / Resources.getSystem().getDisplayMetrics().heightPixels;
        // The target moves against a rightward drag along the camera's right axis and with a
        // downward drag along its up axis, so the scene follows the fingers.
        panOffset.add(vector.set(1, 0, 0).applyQuaternion(camera.quaternion).multiply(-dx * unit));
        panOffset.add(vector.set(0, 1, 0).applyQuaternion(camera.quaternion).multiply(dy * unit));
        changed = true;
    }

    public synchronized void zoomIn() {
        scale /= ZOOM_SCALE;
        changed = true;
    }

    public synchronized void zoomOut() {
        scale *= ZOOM_SCALE;
        changed = true;
    }

    /**
     * Puts the camera back at its initial position, looking at the origin.
     */
    public synchronized void reset() {
        // Pending changes are dropped as well, so the next update moves the camera only if forced
        // or after new input.
        target.set(0, 0, 0);
        camera.position.copy(initialPosition);
        camera.lookAt(target);
        thetaDelta = phiDelta = 0;
        scale = 1;
        panOffset.set(0, 0, 0);
        changed = false;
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
    public synchronized void update(boolean force) {
        if (!changed && !force) return;
        // Starts from the camera's current position, so moves made elsewhere become the base for
        // the deltas.
        offset.subVectors(camera.position, target);
        float radius = offset.length();
        float theta = (float) Math.atan2(offset.x, offset.z) + thetaDelta;
        // The ratio is clamped to -1..1 against rounding before acos, and the radius is kept at
        // EPSILON or more so a camera sitting on the target does not divide by zero.
        float phi = (float) Math.acos(Math.max(-1, Math.min(1, offset.y / Math.max(radius, EPSILON)))) + phiDelta;
        // Clamps the polar angle just inside 0..PI so the camera never reaches the point straight
        // above or below the target.
        phi = Math.max(EPSILON, Math.min((float) Math.PI - EPSILON, phi));
        // Zoom is applied before the distance limits; radius 10 with scale 0.8 gives 8 unless
        // minDistance is larger.
        radius = Math.max(minDistance, Math.min(maxDistance, radius * scale));
        // The target moves by the pan first, and the offset is rebuilt around the new target, so
        // the camera moves by the same amount.
        target.add(panOffset);
        // Back to Cartesian coordinates with y up: phi of 90 degrees and theta 0 give (0, 0,
        // radius).
        offset.set((float) (radius * Math.sin(phi) * Math.sin(theta)), (float) (radius * Math.cos(phi)),
                (float) (radius * Math.sin(phi) * Math.cos(theta)));
        camera.position.copy(target).add(offset);
        camera.lookAt(target);
        thetaDelta = phiDelta = 0;
        scale = 1;
        panOffset.set(0, 0, 0);
        changed = false;
    }
}
