/*
 * Flies a vehicle body from pilot inputs with engine thrust, wing lift, steering torque and
 * automatic levelling. Each physics step runs in this order: measure forward speed, ease the
 * throttle, spin the engines, rewrite the pitch and roll inputs, adjust drag and steer the
 * velocity when wings exist, apply any stall rotation, then apply the linear forces and finally
 * the torque. The inputs, the throttle, forwardSpeed and bankedTurnAmount are written early in the
 * step and read by the later force methods, so reordering those calls changes the behaviour.
 * Temporary vectors and quaternions come from pools and are freed before each method returns.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;

public class AerialVehicle extends Vehicle {

    /**
     * Setters clamp these to [-1, 1], but each step autoLevel rescales pitchInput and rollInput in
     * place and replaces them when they are near zero, so a value set once does not persist
     * unchanged.
     */
    private float throttleInput = 0;
    private float pitchInput = 0;
    private float rollInput = 0;
    private float yawInput = 0;
    private float torqueForce = 25;
    private float autoLevelFactor = 0.2f;
    private float pitchFactor = 1f;
    private float yawFactor = 0.75f;
    private float rollFactor = 1f;
    /**
     * The sine of the current roll angle, written by autoLevel and used by calculateTorque as an
     * extra yaw torque.
     */
    private float bankedTurnAmount;
    private float bankedTurnFactor = 0.5f;
    private float throttleChangeSpeed = 0.4f;
    private float throttle = 0;
    /**
     * These limits scale the stick input down as the attitude approaches them, and the pitch limit
     * also sets the range of the hover dive force; a value of zero or less turns the input scaling
     * off.
     */
    private int maxPitchDegrees = Integer.MAX_VALUE;
    private int maxRollDegrees = Integer.MAX_VALUE;
    private float dragChangeFactor = 0.00015f;
    private float stallRotationSpeed = 1000f;
    /**
     * The velocity component along the body's local z axis, floored at zero so that flying
     * backwards counts as zero.
     */
    private float forwardSpeed;

    private final ArrayList<VehicleWing> wings = new ArrayList<>();

    private float maxTorqueForce = Float.MAX_VALUE;

    /**
     * When wings are present, step replaces this linear damping every step with a speed-based
     * value.
     */
    public AerialVehicle() {
        super();
        body.setLinearDamping(0.4f);
        body.setAngularDamping(0.9f);
    }

    public float getMaxTorqueForce() {
        return maxTorqueForce;
    }

    public void setMaxTorqueForce(float maxTorqueForce) {
        this.maxTorqueForce = maxTorqueForce;
    }

    public void addWing(VehicleWing wing) {
        wings.add(wing);
    }

    public float getTorqueForce() {
        return torqueForce;
    }

    public void setTorqueForce(float torqueForce) {
        this.torqueForce = torqueForce;
    }

    public float getAutoLevelFactor() {
        return autoLevelFactor;
    }

    public void setAutoLevelFactor(float autoLevelFactor) {
        this.autoLevelFactor = autoLevelFactor;
    }

    public float getPitchFactor() {
        return pitchFactor;
    }

    public void setPitchFactor(float pitchFactor) {
        this.pitchFactor = pitchFactor;
    }

    public float getStallRotationSpeed() {
        return stallRotationSpeed;
    }

    public void setStallRotationSpeed(float stallRotationSpeed) {
        this.stallRotationSpeed = stallRotationSpeed;
    }

    public float getYawFactor() {
        return yawFactor;
    }

    public void setYawFactor(float yawFactor) {
        this.yawFactor = yawFactor;
    }

    public float getRollFactor() {
        return rollFactor;
    }

    public void setRollFactor(float rollFactor) {
        this.rollFactor = rollFactor;
    }

    public float getBankedTurnFactor() {
        return bankedTurnFactor;
    }

    public void setBankedTurnFactor(float bankedTurnFactor) {
        this.bankedTurnFactor = bankedTurnFactor;
    }

    public int getMaxPitchDegrees() {
        return maxPitchDegrees;
    }

    public void setMaxPitchDegrees(int maxPitchDegrees) {
        this.maxPitchDegrees = maxPitchDegrees;
    }

    public int getMaxRollDegrees() {
        return maxRollDegrees;
    }

    public void setMaxRollDegrees(int maxRollDegrees) {
        this.maxRollDegrees = maxRollDegrees;
    }

    public float getThrottleInput() {
        return throttleInput;
    }

    public void setThrottleInput(float input) {
        this.throttleInput = Mathf.clamp(input, -1, 1);
    }

    public float getThrottle() {
        return throttle;
    }

    public float getPitchInput() {
        return pitchInput;
    }

    public void setPitchInput(float input) {
        this.pitchInput = Mathf.clamp(input, -1, 1);
    }

    public float getRollInput() {
        return rollInput;
    }

    public void setRollInput(float input) {
        this.rollInput = Mathf.clamp(input, -1, 1);
    }

    public float getYawInput() {
        return yawInput;
    }

    public void setYawInput(float input) {
        this.yawInput = Mathf.clamp(input, -1, 1);
    }

    /**
     * Heights below zero report as zero.
     */
    public float getAltitude() {
        return Math.max(0, body.position.y);
    }

    /**
     * Multiplies by 3.28084 feet per metre, so world units are treated as metres.
     */
    public float getAltitudeFt() {
        return getAltitude() * 3.28084f;
    }

    /**
     * Returns true if any wheel touches the ground; a vehicle with no wheels is never on the
     * ground.
     */
    public boolean isOnGround() {
        for (VehicleWheel wheel : wheels) {
            if (wheel.isOnGround()) return true;
        }
        return false;
    }

    /**
     * Example: with maxRollDegrees 45 and a roll of 22.5°, the factor is 1 - 0.5 = 0.5, so roll
     * input is halved; past the limit the factor turns negative and the input reverses.
     */
    private void autoLevel() {
        float roll = getRollAngle();
        float pitch = getPitchAngle();

        if (maxRollDegrees > 0) rollInput *= Math.min(1, 1 - Math.abs(roll) / Mathf.toRadians(maxRollDegrees));
        if (maxPitchDegrees > 0) pitchInput *= Math.min(1, 1 - Math.abs(pitch) / Mathf.toRadians(maxPitchDegrees));

        bankedTurnAmount = (float) Math.sin(roll);

        // Runs only when there is no roll stick input: for a roll of 0.5 rad with factor 0.2, the
        // input becomes -0.1, which counters the roll.
        if (Mathf.isAlmostZero(rollInput)) {
            rollInput = -roll * autoLevelFactor;
        }

        if (Mathf.isAlmostZero(pitchInput)) {
            pitchInput = -pitch * autoLevelFactor;
            // Banked flight adds nose-up input: a 30° roll gives sin 0.5, so 0.25 × 0.2 × 2 = 0.1.
            pitchInput += Math.abs(bankedTurnAmount * bankedTurnAmount *
                    autoLevelFactor * 2f);
        }

        rollInput = Mathf.clamp(rollInput, -1, 1);
        pitchInput = Mathf.clamp(pitchInput, -1, 1);
    }

    /**
     * The torque scales with mass; with hover engines it is multiplied again by the mean hover
     * rotation and the mass, and with wings by forwardSpeed, so a winged craft at rest gets no
     * steering torque. Example: torqueForce 25, mass 2, wings and forwardSpeed 10 give 500 before
     * the cap.
     */
    private void calculateTorque() {
        float base = torqueForce * body.getMass();
        float rotation = 0;
        int engineHoverCount = 0;

        for (VehicleEngine engine : engines) {
            if (engine.isHover()) {
                rotation += engine.rotationVelocity;
                engineHoverCount++;
            }
        }

        if (engineHoverCount > 0) {
            base *= (rotation / engineHoverCount) * body.getMass();
        }

        if (!wings.isEmpty()) base *= forwardSpeed;

        float torque = Math.min(maxTorqueForce, base);

        Vector3 force = Vector3Pool.get();

        // Each torque acts about a body axis rotated into world space; roll is negated and the
        // banked-turn term adds yaw about the up axis.
        force.copy(rightAxis).applyQuaternion(body.quaternion);
        body.applyTorque(pitchInput * torque * pitchFactor, force);

        force.copy(upAxis).applyQuaternion(body.quaternion);
        body.applyTorque(yawInput * torque * yawFactor, force);

        force.copy(forwardAxis).applyQuaternion(body.quaternion);
        body.applyTorque(-rollInput * torque * rollFactor, force);

        force.copy(upAxis).applyQuaternion(body.quaternion);
        body.applyTorque(bankedTurnAmount * torque * bankedTurnFactor, force);


        Vector3Pool.free(force);
    }

    /**
     * Returns degrees in [-90, 90] from the arcsine of the nose axis dotted with a reference axis;
     * at rest the reference is world up, so the result is the nose pitch against the horizon.
     */
    private float getAngleOfAttack() {
        Vector3 referenceAxis = Vector3Pool.get();
        Vector3 vehicleAxis = Vector3Pool.get();

        referenceAxis.copy(upAxis);

        // When moving forward, the reference is up rotated by the look-at rotation of the
        // velocity, so the angle is measured against the flight path.
        if (forwardSpeed > 0) {
            Quaternion lookAt = QuaternionPool.get();
            referenceAxis.applyQuaternion(lookAt.lookAt(body.linearVelocity));

            QuaternionPool.free(lookAt);
        }

        vehicleAxis.copy(forwardAxis).applyQuaternion(body.quaternion);

        float angleOfAttack = Mathf.toDegrees((float) Math.asin(vehicleAxis.dot(referenceAxis)));

        Vector3Pool.free(referenceAxis).free(vehicleAxis);

        return angleOfAttack;
    }

    /**
     * Airborne and above 1% of stallRotationSpeed, the orientation is slerped toward the velocity
     * direction while keeping the current up. The rate is delta times stall²/speed² clamped to
     * [0.01, 0.5]: with the default 1000 and a speed of 10 the ratio is 10000, which clamps to
     * 0.5, so slower flight turns the nose into the velocity faster. This writes body.quaternion
     * directly.
     */
    private void calculateStallRotation(float delta) {
        if (forwardSpeed > stallRotationSpeed * 0.01f && !isOnGround()) {
            Vector3 referenceAxis = Vector3Pool.get();
            Quaternion lookAt = QuaternionPool.get();

            referenceAxis.copy(upAxis).applyQuaternion(body.quaternion);

            float stallSpeedPercent = Mathf.clamp((stallRotationSpeed * stallRotationSpeed) /
                    (forwardSpeed * forwardSpeed), 0.01f, 0.5f);

            body.quaternion.slerp(lookAt.lookAt(body.linearVelocity, referenceAxis).normalize(),
                    delta * stallSpeedPercent);

            Vector3Pool.free(referenceAxis);
            QuaternionPool.free(lookAt);
        }
    }

    private void calculateLinearForces(float delta) {
        boolean onGround = isOnGround();
        Vector3 forward = Vector3Pool.get();
        Vector3 vehicleAxis = Vector3Pool.get();
        Vector3 lever = Vector3Pool.get();
        Vector3 force = Vector3Pool.get();

        if (onGround) {
            // The centre-of-mass vector is pooled, so it is freed after the wheel loop.
            Vector3 cmPosition = getCenterOfMassPosition(Vector3Pool.get());

            sliding = false;

            for (VehicleWheel wheel : wheels) {
                if (wheel.isOnGround()) {
                    calculateSlipForces(wheel, cmPosition, 0, delta);
                }
            }

            Vector3Pool.free(cmPosition);
        }

        for (VehicleEngine engine : engines) {
            // lever becomes the engine's world-space offset from the body origin, the arm of the
            // applied force.
            engine.localPosition.transform(body.position, body.quaternion, lever);
            lever.sub(body.position);

            float engineRotationFactor = engine.getRotationFactor();

            if (engine.hover) {
                // Hover thrust is doubled and scaled by the engine rotation; a negative throttle
                // input scales it and reverses its direction, while any other input gives full
                // thrust.
                float thrust = engine.engineForce * 2f * engineRotationFactor * (throttleInput < 0 ? throttleInput : 1f);
                float diveForce = Math.max(0, -getPitchAngle());
                // Nose-down pitch, mapped over 0 to maxPitchDegrees, scales the thrust; for
                // example, with a 30° limit a -15° pitch gives half the thrust.
                diveForce = Mathf.inverseLerp(0, Mathf.toRadians(maxPitchDegrees), diveForce) * thrust;

                forward.copy(engine.forwardAxis).applyQuaternion(body.quaternion);
                force.copy(forward).multiply(thrust);
                body.applyForce(force, lever);

                vehicleAxis.copy(forwardAxis).applyQuaternion(body.quaternion);
                // Averages the engine axis and the vehicle nose axis without normalising, and
                // applies the result at the body origin with no lever.
                force.subVectors(forward, vehicleAxis).multiply(0.5f).add(vehicleAxis);
                force.multiply(diveForce);

                body.applyForce(force);
            } else {
                force.copy(engine.forwardAxis).applyQuaternion(body.quaternion);
                // A negative throttle on the ground drives directly, without the rotation factor;
                // otherwise the throttle is scaled by the engine rotation.
                body.applyForce(force.multiply(engine.engineForce * (throttle < 0 && onGround ? throttle : throttle * engineRotationFactor)), lever);
            }
        }

        // lever and force stay allocated because the wing loop reuses them.
        Vector3Pool.free(forward).free(vehicleAxis);

        if (!wings.isEmpty()) {
            Vector3 wingRight = Vector3Pool.get();
            Vector3 liftDirection = Vector3Pool.get();
            Quaternion lookAt = QuaternionPool.get();

            float angleOfAttack = getAngleOfAttack();
            lookAt.lookAt(body.linearVelocity);

            float lift = getLiftCoefficient(angleOfAttack);
            // Ground contact adds 0.25 to the coefficient.
            if (onGround) lift += 0.25f;

            wingRight.copy(rightAxis).applyQuaternion(body.quaternion);
            // The direction is perpendicular to both the velocity and the wing's right axis; it is
            // then rotated by the velocity look-at rotation for each wing.
            liftDirection.crossVectors(body.linearVelocity, wingRight).normalize();

            for (VehicleWing wing : wings) {
                if (!wing.enabled) continue;

                // Standard lift equation with sea-level air density 1.225: at zero angle of attack
                // (CL 0.178), a forwardSpeed of 50 and an area of 10 give about 2726.
                float liftForce = lift * 0.5f * 1.225f * forwardSpeed * forwardSpeed * wing.getArea();

                // A NaN here, for example from an arcsine of a dot product just past 1, skips that
                // wing.
                if (!Float.isNaN(liftForce)) {
                    wing.localPosition.transform(body.position, body.quaternion, lever);
                    lever.sub(body.position);
                    force.copy(liftDirection).applyQuaternion(lookAt);

                    body.applyForce(force.multiply(liftForce), lever);
                }
            }

            Vector3Pool.free(wingRight).free(liftDirection);
            QuaternionPool.free(lookAt);
        }

        Vector3Pool.free(lever).free(force);
    }

    public float getDragChangeFactor() {
        return dragChangeFactor;
    }

    public void setDragChangeFactor(float dragChangeFactor) {
        this.dragChangeFactor = dragChangeFactor;
    }

    /**
     * Piecewise linear in degrees, rising to about 1.6 at 16° and falling after it to zero at 32°;
     * below about -2° the coefficient goes negative.
     */
    private static float getLiftCoefficient(float alpha) {
        final float alpha0 = 16f;
        if (alpha < alpha0) {
            return 0.0889f * alpha + 0.178f;
        } else {
            return -0.1f * alpha + 3.2f;
        }
    }

    public float getThrottleChangeSpeed() {
        return throttleChangeSpeed;
    }

    /**
     * Sets the throttle change speed.
     *
     * @param throttleChangeSpeed If greater than 0, the throttle is interpolated towards the throttle
     *                            input at this rate per second; otherwise the throttle follows the
     *                            input directly.
     */
    public void setThrottleChangeSpeed(float throttleChangeSpeed) {
        this.throttleChangeSpeed = throttleChangeSpeed;
    }

    @Override
    protected void onUpdateVisualObject(float interpolationFactor) {
        super.onUpdateVisualObject(interpolationFactor);

        for (VehicleEngine engine : engines) {
            engine.updateVisualObject(interpolationFactor);
        }
    }

    @Override
    protected void step(float delta) {
        super.step(delta);

        Vector3 forwardSpeedVector = Vector3Pool.get();
        Transform.worldDirectionToLocal(body.quaternion, body.linearVelocity, forwardSpeedVector);
        // Computed before any force so that every later method sees this step's speed.
        forwardSpeed = Math.max(0, forwardSpeedVector.z);

        // Example: throttle 0, input 1, rate 0.4 and delta 0.02 move the throttle to 0.008.
        throttle = throttleChangeSpeed > 0 ?
                Mathf.lerp(throttle, throttleInput, throttleChangeSpeed * delta) :
                throttleInput;

        for (VehicleEngine engine : engines) {
            engine.updateRotation(delta, throttle);
        }

        autoLevel();

        float speed = body.linearVelocity.length();

        if (!wings.isEmpty()) {
            // The damping grows with speed, e.g. 0.015 at speed 100, and never drops below 0.01.
            body.setLinearDamping(Math.max(0.010f, dragChangeFactor * speed));

            if (speed > 0) {
                forwardSpeedVector.copy(forwardAxis).applyQuaternion(body.quaternion);
                // Pulls the velocity by the fraction delta toward the nose direction at the
                // forward-speed magnitude, which turns the flight path toward the heading.
                body.linearVelocity.lerp(forwardSpeedVector.multiply(forwardSpeed), delta);

                calculateStallRotation(delta);
            }
        }

        Vector3Pool.free(forwardSpeedVector);

        calculateLinearForces(delta);
        calculateTorque();
    }

    /**
     * Returns the live list, so changes made through it affect the forces.
     */
    public ArrayList<VehicleWing> getWings() {
        return wings;
    }
}
