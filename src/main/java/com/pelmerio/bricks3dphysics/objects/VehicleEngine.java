/*
 * Holds the state of one propeller-style engine: its force, its power flag, and a spin speed that
 * each updateRotation call eases toward a target. The rotation before and after the latest update
 * lets updateVisualObject interpolate the attached visual object and copy the result onto any
 * collision shapes. A Vehicle hands over its body through setVehicleBody when the engine is added
 * and clears it on removal. Without a body, the hover target is zero.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.List;

public class VehicleEngine {
    public final Vector3 localPosition = new Vector3();
    public final Quaternion localQuaternion = new Quaternion();
    protected List<ShapeChild> shapes;
    protected float engineForce;
    protected Vector3 forwardAxis = Vector3.forward;
    protected boolean powered = true;
    /**
     * Added to rotation once per updateRotation call, without scaling by deltaTime.
     */
    protected float rotationVelocity;
    protected float maxRotationVelocity = 0.7f;
    protected float rotation = 0;
    /**
     * Rotation before the latest update; rendering interpolates between this value and rotation.
     */
    private float previousRotation = 0;
    protected float rotationChangeSpeed = 0.4f;
    protected boolean hover = false;
    protected boolean useThrottle = true;
    private Body vehicleBody;
    protected Object3D visualObject;
    private Object tag;

    public List<ShapeChild> getShapes() {
        return shapes;
    }

    public void setShapes(List<ShapeChild> shapes) {
        this.shapes = shapes;
    }

    public float getEngineForce() {
        return engineForce;
    }

    public void setEngineForce(float engineForce) {
        this.engineForce = engineForce;
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    /**
     * @return Current rotation velocity of the propeller, added to its rotation on each step.
     */
    public float getRotationVelocity() {
        return rotationVelocity;
    }

    public void setMaxRotationVelocity(float maxRotationVelocity) {
        this.maxRotationVelocity = maxRotationVelocity;
    }

    public float getMaxRotationVelocity() {
        return maxRotationVelocity;
    }

    public void setRotationChangeSpeed(float rotationChangeSpeed) {
        this.rotationChangeSpeed = rotationChangeSpeed;
    }

    public void updateVisualObject(float interpolationFactor) {
        if (visualObject != null) {
            // Blends the rotation before and after the last update, so rendering between physics
            // steps stays smooth.
            float rotation = Mathf.lerp(previousRotation, this.rotation, interpolationFactor);
            visualObject.quaternion.setFromAxisAngle(forwardAxis, rotation);
            visualObject.quaternion.multiply(localQuaternion);

            if (shapes != null) {
                for (ShapeChild shape : shapes) {
                    // Shapes receive the quaternion before any Bone conversion below.
                    shape.quaternion.copy(visualObject.quaternion);
                }
            }

            if (visualObject instanceof Bone) {
                // A Bone's quaternion is converted into its parent's space, so a Bone used here
                // must have a parent.
                Transform.worldQuaternionToLocal(visualObject.getParent().quaternion, visualObject.quaternion);
            }
        }
    }

    /**
     * @return Indicates that when the throttle is not applied, the propeller speed tends
     * toward the speed that keeps the vehicle suspended in the air.
     */
    public boolean isHover() {
        return hover;
    }

    public void setHover(boolean hover) {
        this.hover = hover;
    }

    /**
     * @return When true, the speed of the propeller is only driven by the throttle
     * if the throttle is greater than 0.
     * By default, true.
     */
    public boolean isUseThrottle() {
        return useThrottle;
    }

    public void setUseThrottle(boolean useThrottle) {
        this.useThrottle = useThrottle;
    }

    public Body getVehicleBody() {
        return vehicleBody;
    }

    public void setVehicleBody(Body vehicleBody) {
        this.vehicleBody = vehicleBody;
    }

    private float calculateHoverRotationVelocity() {
        if (vehicleBody == null) return 0;

        // Example: mass 1000, gravity 9.81, maximum spin 0.7 and engine force 10000 give 1000 *
        // 9.81 * 0.7 / 20000 ≈ 0.343. An unpowered engine, or a maximum spin or force that is not
        // positive, returns 0, which also avoids dividing by zero.
        return powered && maxRotationVelocity > 0 && engineForce > 0
                ? vehicleBody.getMass() * vehicleBody.getWorld().getGravityLength() * maxRotationVelocity / (engineForce * 2)
                : 0;
    }

    /**
     * Updates the propeller rotation from the throttle.
     */
    protected void updateRotation(float deltaTime, float throttle) {
        // Saved first, so the visual interpolation always spans exactly the latest update.
        previousRotation = rotation;

        if (hover) {
            // Hover easing runs only when the throttle is ignored or not pressed. With useThrottle
            // true, hover off and no throttle, rotationVelocity is left unchanged and the
            // propeller keeps spinning.
            if (!useThrottle || throttle <= 0) {
                float velocityVsGravity = calculateHoverRotationVelocity();
                rotationVelocity = Mathf.lerp(rotationVelocity, velocityVsGravity, rotationChangeSpeed * deltaTime);
            }
        }

        // When useThrottle is false, both blocks run in the same call, so this target (full speed,
        // or zero when unpowered) overrides the hover target. With throttle 0.5 and a maximum of
        // 0.7, the target is 0.35.
        if (!useThrottle || throttle > 0) {
            float fullVelocity = powered ? maxRotationVelocity : 0;
            float velocity = fullVelocity * (useThrottle ? throttle : 1);
            rotationVelocity = Mathf.lerp(rotationVelocity, velocity, deltaTime * rotationChangeSpeed);
        }

        rotation += rotationVelocity;
    }

    public float getRotationFactor() {
        // Fraction of the maximum spin, capped at 1; for example 0.343 of 0.7 gives 0.49. It is
        // zero when unpowered or when the maximum is not positive.
        return powered && maxRotationVelocity > 0 ? Math.min(1, rotationVelocity / maxRotationVelocity) : 0;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Returns the object that will be updated according to the engine's visual and physical data.
     */
    public Object3D getVisualObject() {
        return visualObject;
    }

    public void setVisualObject(Object3D visualObject) {
        this.visualObject = visualObject;
    }

    public Vector3 getForwardAxis() {
        return forwardAxis;
    }

    public void setForwardAxis(Vector3 forwardAxis) {
        this.forwardAxis = forwardAxis;
    }
}
