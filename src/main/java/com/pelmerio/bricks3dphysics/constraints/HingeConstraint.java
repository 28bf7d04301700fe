package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Joins two bodies at a pivot so they only turn about one axis (in bodyA's space), with optional
 * angle limits and a motor.
 */
public class HingeConstraint extends Constraint {
    private final Vector3 axisA = new Vector3();
    private float lowerLimit = -Float.MAX_VALUE;
    private float upperLimit = Float.MAX_VALUE;
    private boolean motorEnabled;
    private float motorMaxForce = Float.MAX_VALUE;
    private float motorTargetVelocity;
    private float currentAngle;
    private float currentAngleRate;

    public HingeConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, bodyB, pivotB);
        this.axisA.copy(axisA);
    }

    @Override
    public synchronized void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @return Angle of bodyB about the axis relative to the start pose, in radians, as of the last
     * update.
     */
    public float getCurrentAngle() {
        return currentAngle;
    }

    /**
     * @return Angular speed about the axis in radians per second, as of the last update.
     */
    public float getCurrentAngleRate() {
        return currentAngleRate;
    }

    /**
     * Limits are given in degrees.
     */
    public void setLimits(float lower, float upper) {
        lowerLimit = (float) Math.toRadians(lower);
        upperLimit = (float) Math.toRadians(upper);
    }

    public void setMotorEnabled(boolean motorEnabled) {
        this.motorEnabled = motorEnabled;
    }

    public void setMotorMaxForce(float motorMaxForce) {
        this.motorMaxForce = motorMaxForce;
    }

    public float getMotorTargetVelocity() {
        return motorTargetVelocity;
    }

    public void setMotorTargetVelocity(float motorTargetVelocity) {
        this.motorTargetVelocity = motorTargetVelocity;
    }
}
