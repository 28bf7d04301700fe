/*
 * Holds the axis, limit and motor settings that hinge-like and slider-like joints share, and turns
 * them into the last two of seven solver rows. The constructor fixes the unit axis and the
 * starting relative rotation. A subclass's update then fills the Jacobians of rows 0 to 6 and
 * calls setMotorAndLimitRows with its current angle or offset.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * What hinges and sliders share: a joint along or about one axis (in bodyA's space) with optional
 * limits and a motor; rows 5 and 6 are the motor and the limit.
 */
public abstract class AxisConstraint extends Constraint {
    protected final Vector3 axisA = new Vector3();
    /**
     * The infinite defaults keep the limit row disabled for any finite value, since setLimitRow
     * only enables it at or beyond a bound.
     */
    protected float lowerLimit = -Float.MAX_VALUE;
    protected float upperLimit = Float.MAX_VALUE;
    private boolean motorEnabled;
    private float motorMaxForce = Float.MAX_VALUE;
    private float motorTargetVelocity;

    /**
     * Rotation of bodyB relative to bodyA at the start.
     */
    protected final Quaternion startRotation = new Quaternion();

    protected AxisConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, bodyB, pivotB);
        this.axisA.copy(axisA).normalize();
        // Computed as the inverse of bodyA's rotation times bodyB's, so subclasses can divide it
        // out to measure turning since construction.
        startRotation.copy(bodyA.quaternion).inverse().multiply(bodyB.quaternion);
        for (int i = 0; i < 7; i++) rows.add(new ConstraintRow());
    }

    /**
     * Sets the motor and limit rows' bounds and bias for value, once their Jacobians are set.
     */
    protected void setMotorAndLimitRows(float value, float deltaTime) {
        setMotorRow(rows.get(5), motorEnabled, motorTargetVelocity, motorMaxForce, deltaTime);
        setLimitRow(rows.get(6), value, lowerLimit, upperLimit, deltaTime);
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
