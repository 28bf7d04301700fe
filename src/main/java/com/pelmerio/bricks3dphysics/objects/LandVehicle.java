/*
 * Drives a wheeled body from an acceleration input and a steering input, each clamped to -1..1. On
 * every physics step the inherited step runs first, then an optional roll-correcting torque, then
 * each wheel's steering and the drive and slip forces of every grounded wheel. The inputs are not
 * applied directly: each step blends the applied values toward them, and the applied acceleration
 * scales each wheel's own engine force. Setting a positive auto-level force also raises angular
 * damping.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

public class LandVehicle extends Vehicle {
    private float accelerationInput;
    private float acceleration;
    private float steeringInput;
    private float autoLevelForce;
    /**
     * Default steering lock of 30 degrees, stored in radians; a full steering input turns a wheel
     * toward this angle.
     */
    private float maxSteering = Mathf.toRadians(30);
    private float steeringChangeSpeed = 4.2f;
    private float accelerationChangeSpeed = 1.2f;

    public LandVehicle() {
        // These are baseline values; setAutoLevelForce later overwrites the angular damping,
        // switching it between 0.1 and 0.9.
        body.setLinearDamping(0.3f);
        body.setAngularDamping(0.1f);
    }

    /**
     * @return float -1.0 (backward) to 1.0 (forward)
     */
    public float getAccelerationInput() {
        return accelerationInput;
    }

    public void setAccelerationInput(float accelerationInput) {
        this.accelerationInput = Mathf.clamp(accelerationInput, -1, 1);
    }

    /**
     * @return float from -1 (left) to 1.0 (right)
     */
    public float getSteeringInput() {
        return Mathf.clamp(steeringInput, -1, 1);
    }

    public void setSteeringInput(float steeringInput) {
        this.steeringInput = Mathf.clamp(steeringInput, -1, 1);
    }

    public float getMaxSteering() {
        return maxSteering;
    }

    public void setMaxSteering(float maxSteering) {
        this.maxSteering = maxSteering;
    }

    public float getSteeringChangeSpeed() {
        return steeringChangeSpeed;
    }

    public void setSteeringChangeSpeed(float steeringChangeSpeed) {
        this.steeringChangeSpeed = steeringChangeSpeed;
    }

    public float getAccelerationChangeSpeed() {
        return accelerationChangeSpeed;
    }

    public void setAccelerationChangeSpeed(float accelerationChangeSpeed) {
        this.accelerationChangeSpeed = accelerationChangeSpeed;
    }

    private void calculateFriction(float deltaTime) {
        float engineForce;
        if (accelerationInput != 0 && accelerationChangeSpeed > 0) {
            // Eases the applied value toward the input; with the default 1.2 and a 1/60 s step the
            // blend factor is 0.02 per step. A zero input or a non-positive change speed skips
            // easing and snaps to the input, so releasing the input removes the drive force at
            // once.
            acceleration = Mathf.lerp(acceleration, accelerationInput, accelerationChangeSpeed * deltaTime);
            engineForce = acceleration;
        } else {
            acceleration = accelerationInput;
            engineForce = accelerationInput;
        }

        Vector3 centerOfMassPosition = getCenterOfMassPosition(Vector3Pool.get());

        // Cleared on each step; calculateSlipForces sets it again when any grounded wheel's
        // combined force exceeds its friction limit.
        sliding = false;
        for (VehicleWheel wheel : wheels) {
            if (wheel.front && wheel.steeringEnabled) {
                // Only front wheels with steering enabled turn, eased toward steeringInput times
                // maxSteering at a rate set by steeringChangeSpeed.
                wheel.steering = Mathf.lerp(wheel.steering, steeringInput * maxSteering, deltaTime * steeringChangeSpeed);
            }

            if (wheel.isOnGround()) {
                calculateSlipForces(wheel, centerOfMassPosition, wheel.engineForce * engineForce, deltaTime);
            }
        }

        Vector3Pool.free(centerOfMassPosition);
    }

    /**
     * Force to auto-balance the body vertically.
     */
    public float getAutoLevelForce() {
        return autoLevelForce;
    }

    public void setAutoLevelForce(float autoLevelForce) {
        this.autoLevelForce = autoLevelForce;

        body.setAngularDamping(autoLevelForce > 0 ? 0.9f : 0.1f);
    }

    @Override
    protected void step(float deltaTime) {
        super.step(deltaTime);

        if (autoLevelForce > 0) this.autoLevel();

        this.calculateFriction(deltaTime);
    }

    private void autoLevel() {
        double angle = getRollAngle();
        // With more than 25 degrees of roll either way, no correcting torque is applied.
        if (Math.abs(Math.toDegrees(angle)) > 25) return;

        // Torque grows with the sine of the roll and with the body's weight; for example 10
        // degrees, 1000 kg, gravity 9.81 and factor 1 give about 0.174 * 9810 ≈ 1703.
        float force = (float) Math.sin(angle) * body.world.getGravityLength() * body.getMass() * autoLevelForce;

        Vector3 torque = Vector3Pool.get();
        torque.copy(forwardAxis).applyQuaternion(body.quaternion);
        torque.multiply(force);

        body.applyTorque(torque);

        Vector3Pool.free(torque);
    }
}
