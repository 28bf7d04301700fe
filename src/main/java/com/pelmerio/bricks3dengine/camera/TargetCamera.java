/*
 * Chase or first-person camera driven once per frame by update. update reads the target's position
 * and facing, moves the view yaw and pitch towards their goals, then places and turns the camera.
 * onTouchEvent only changes rotationX and rotationY, so a drag takes effect on the next update.
 * snap starts true and reset sets it again, so the first update after either jumps straight to the
 * goal; every update then clears it. update does nothing until a target is set.
 */
package com.pelmerio.bricks3dengine.camera;

import android.content.res.Resources;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * Follows a target object (at the scene root) turning with it. In third person it sits at
 * verticalOffset above and horizontalOffset along the target's forward axis (negative is behind)
 * and looks at the target raised by lookOffsetY; in first person it sits at that offset and looks
 * along the target's forward axis. Dragging turns the view: rotationX (pitch, positive looks
 * down) within minRotationX..maxRotationX and rotationY (yaw) around the target.
 * rotationDamping is the share of the remaining turn done each 1/60 s (1 is immediate) and
 * positionDamping the share of the remaining move left (0 is immediate).
 */
public class TargetCamera extends PerspectiveCamera {

    public enum CameraMode {
        FIRST_PERSON, THIRD_PERSON
    }

    private static final float PI = (float) Math.PI;

    /**
     * Radians of turn per dp dragged at rotateSpeed 1.
     */
    private static final float RADIANS_PER_DP = 0.02f;

    private Object3D targetObject;
    private CameraMode cameraMode = CameraMode.THIRD_PERSON;
    private CameraRayTest cameraRayTest;
    private float rotationDamping = 1;
    private float positionDamping = 0;
    private float rotateSpeed = 1;
    private float lookOffsetY;
    private float horizontalOffset;
    private float verticalOffset;
    /**
     * By default the pitch limits allow looking straight up and straight down.
     */
    private float minRotationX = -PI / 2;
    private float maxRotationX = PI / 2;
    /**
     * rotationX and rotationY are the goals set by touches; currentYaw and currentPitch are the
     * damped values actually used.
     */
    private float rotationX, rotationY;
    private float currentYaw, currentPitch;
    private boolean snap = true;
    /**
     * Updated on every touch event so that each move is measured from the previous one.
     */
    private float lastTouchX, lastTouchY;
    private final Vector3 targetPosition = new Vector3();
    private final Vector3 lookPoint = new Vector3();
    private final Vector3 desiredPosition = new Vector3();
    private final Vector3 hitPoint = new Vector3();
    private final Vector3 forward = new Vector3();
    private final Quaternion rotation = new Quaternion();
    private final Quaternion tmpQuaternion = new Quaternion();

    public TargetCamera(PerspectiveCamera source) {
        super(source);
    }

    public void update(float deltaTime) {
        if (targetObject == null) return;

        targetPosition.copy(targetObject.position);
        // Forward is the target's +z axis, and atan2(x, z) gives its yaw, which is 0 when it faces
        // +z.
        forward.set(0, 0, 1).applyQuaternion(targetObject.quaternion);
        final float targetYaw = (float) Math.atan2(forward.x, forward.z);
        final float desiredYaw = targetYaw + rotationY;

        if (snap) {
            currentYaw = desiredYaw;
            currentPitch = rotationX;
        } else {
            // Frame-rate independent: the remaining share, 1 - rotationDamping, is raised to the
            // number of 1/60 s steps. Damping 0.2 over 1/30 s gives t = 1 - 0.8^2 = 0.36.
            final float t = 1 - (float) Math.pow(1 - Mathf.clamp(rotationDamping, 0, 1), deltaTime * 60);
            // Wraps the difference into -PI..PI so the camera turns the short way; desired 3 and
            // current -3 give 6, which becomes about -0.28, a small turn instead of almost a full
            // one.
            float deltaYaw = (desiredYaw - currentYaw) % (2 * PI);
            if (deltaYaw > PI) deltaYaw -= 2 * PI;
            if (deltaYaw < -PI) deltaYaw += 2 * PI;
            currentYaw += deltaYaw * t;
            currentPitch += (rotationX - currentPitch) * t;
        }

        // Combines yaw about Vector3.up with pitch about Vector3.right.
        rotation.setFromAxisAngle(Vector3.up, currentYaw);
        rotation.multiply(tmpQuaternion.setFromAxisAngle(Vector3.right, currentPitch));

        if (cameraMode == CameraMode.FIRST_PERSON) {
            // The offset here turns only with the target's own yaw, so a drag turns the view but
            // does not move the eye.
            desiredPosition.set(0, verticalOffset, horizontalOffset)
                    .applyQuaternion(tmpQuaternion.setFromAxisAngle(Vector3.up, targetYaw)).add(targetPosition);
            position.copy(desiredPosition);
            // The camera looks down its -z, so it is turned half a turn from the view rotation.
            quaternion.copy(rotation).multiply(tmpQuaternion.setFromAxisAngle(Vector3.up, PI));
        } else {
            lookPoint.set(0, lookOffsetY, 0).add(targetPosition);
            desiredPosition.set(0, verticalOffset, horizontalOffset).applyQuaternion(rotation)
                    .add(targetPosition);
            // The ray runs from the look point out to the desired spot; on a hit the camera is
            // pulled in to the hit point so that geometry does not block the view.
            if (cameraRayTest != null && cameraRayTest.test(lookPoint, desiredPosition, hitPoint)) {
                desiredPosition.copy(hitPoint);
            }
            if (snap) {
                position.copy(desiredPosition);
            } else {
                // Here positionDamping is the share of the move left per 1/60 s step, the opposite
                // sense to rotationDamping: 0.5 over 1/30 s gives t = 1 - 0.25 = 0.75.
                final float t = 1 - (float) Math.pow(Mathf.clamp(positionDamping, 0, 1), deltaTime * 60);
                position.lerp(desiredPosition, t);
            }
            // Turning uses the smoothed position, so the look point stays centred while the
            // position lags behind.
            lookAt(lookPoint);
        }
        snap = false;
    }

    /**
     * Turns the view with a one-finger drag.
     */
    public void onTouchEvent(MotionEvent event) {
        final float x = event.getX(), y = event.getY();
        // Only single-finger moves rotate; every event still records the last position, so the
        // next move does not jump.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            // Dividing by density turns pixels into dp; at density 2, a 100 px drag is 50 dp,
            // which is 1 radian at rotateSpeed 1.
            final float scale = RADIANS_PER_DP * rotateSpeed / Resources.getSystem().getDisplayMetrics().density;
            // A drag to the right lowers rotationY; a drag down raises rotationX within the pitch
            // limits.
            rotationY -= (x - lastTouchX) * scale;
            rotationX = Mathf.clamp(rotationX + (y - lastTouchY) * scale, minRotationX, maxRotationX);
        }
        lastTouchX = x;
        lastTouchY = y;
    }

    /**
     * Puts the view back behind the target, without damping on the next update.
     */
    public void reset() {
        // 0 is clamped so that limits not containing 0 still hold; limits 0.2..1 give 0.2.
        rotationX = Mathf.clamp(0, minRotationX, maxRotationX);
        rotationY = 0;
        snap = true;
    }

    public Object3D getTargetObject() {
        return targetObject;
    }

    public TargetCamera setTargetObject(Object3D targetObject) {
        this.targetObject = targetObject;
        return this;
    }

    public CameraMode getCameraMode() {
        return cameraMode;
    }

    public TargetCamera setCameraMode(CameraMode cameraMode) {
        this.cameraMode = cameraMode;
        return this;
    }

    public TargetCamera setCameraRayTest(CameraRayTest cameraRayTest) {
        this.cameraRayTest = cameraRayTest;
        return this;
    }

    /**
     * The value is clamped to 0..1 when update uses it, not here.
     */
    public TargetCamera setRotationDamping(float rotationDamping) {
        this.rotationDamping = rotationDamping;
        return this;
    }

    /**
     * The value is clamped to 0..1 when update uses it, not here.
     */
    public TargetCamera setPositionDamping(float positionDamping) {
        this.positionDamping = positionDamping;
        return this;
    }

    public TargetCamera setRotateSpeed(float rotateSpeed) {
        this.rotateSpeed = rotateSpeed;
        return this;
    }

    public TargetCamera setLookOffsetY(float lookOffsetY) {
        this.lookOffsetY = lookOffsetY;
        return this;
    }

    public TargetCamera setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
        return this;
    }

    public TargetCamera setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
        return this;
    }

    /**
     * The limits apply to later drags and to reset; the current rotationX is not clamped again.
     */
    public TargetCamera setMinRotationX(float minRotationX) {
        this.minRotationX = minRotationX;
        return this;
    }

    public TargetCamera setMaxRotationX(float maxRotationX) {
        this.maxRotationX = maxRotationX;
        return this;
    }
}
