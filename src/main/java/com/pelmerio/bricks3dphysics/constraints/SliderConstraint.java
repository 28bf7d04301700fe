package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Joins two bodies so they only move along one axis (in bodyA's space) without turning, with
 * optional position limits and a motor.
 */
public class SliderConstraint extends Constraint {
    protected final Vector3 axisA = new Vector3();
    protected float lowerLimit = -Float.MAX_VALUE;
    protected float upperLimit = Float.MAX_VALUE;
    private boolean motorEnabled;
    private float motorMaxForce = Float.MAX_VALUE;
    private float motorTargetVelocity;
    protected float currentPosition;
    protected float currentPositionRate;

    public SliderConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, bodyB, pivotB);
        this.axisA.copy(axisA);
    }

    @Override
    public synchronized void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @return Travel of bodyB's pivot along the axis from bodyA's pivot, as of the last update.
     */
    public float getCurrentPosition() {
        return currentPosition;
    }

    /**
     * @return Speed along the axis, as of the last update.
     */
    public float getCurrentPositionRate() {
        return currentPositionRate;
    }

    public void setLimits(float lower, float upper) {
        lowerLimit = lower;
        upperLimit = upper;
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
