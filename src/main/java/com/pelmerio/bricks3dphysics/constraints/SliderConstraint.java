/*
 * Builds seven constraint rows each step so that bodyB slides along an axis fixed in bodyA without
 * turning relative to it: three angular rows hold the relative rotation, two linear rows keep
 * bodyB's pivot on the axis line, and two rows along the axis serve the motor and the limit.
 * update also records the travel and its rate, which the getters and the spring subclass read
 * afterwards.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Joins two bodies so they only move along one axis (in bodyA's space) without turning, with
 * optional position limits and a motor.
 */
public class SliderConstraint extends AxisConstraint {
    /**
     * Signed travel along worldAxis, written by update.
     */
    protected float currentPosition;
    /**
     * Difference of the two anchors' velocities along worldAxis, written by update.
     */
    protected float currentPositionRate;

    /**
     * The axis in world space and the anchor points relative to the body positions, as of the
     * last update; anchorA is bodyB's pivot seen from bodyA.
     */
    protected final Vector3 worldAxis = new Vector3();
    protected final Vector3 anchorA = new Vector3();
    protected final Vector3 anchorB = new Vector3();

    public SliderConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, axisA, bodyB, pivotB);
    }

    /**
     * Rows 0-2 keep the start rotation between the bodies, 3-4 keep bodyB's pivot on the axis
     * through bodyA's pivot, 5 is the motor and 6 the travel limit.
     */
    @Override
    public synchronized void update(float deltaTime) {
        Vector3 rA = localPointA.clone().applyQuaternion(bodyA.quaternion);
        anchorB.copy(localPointB).applyQuaternion(bodyB.quaternion);
        // anchorA is the same world point as bodyB's pivot, measured from bodyA's position, so the
        // linear rows act on both bodies at one shared point.
        anchorA.copy(anchorB).add(bodyB.position).sub(bodyA.position);
        // Offset from bodyA's pivot to bodyB's pivot: its part along the axis is the travel, its
        // parts across the axis are the error that rows 3 and 4 remove.
        Vector3 offset = anchorA.clone().sub(rA);
        worldAxis.copy(axisA).applyQuaternion(bodyA.quaternion);
        // x, y and z of this quaternion are zero when bodyB's rotation equals bodyA's rotation
        // times startRotation, and grow with the angle between them.
        Quaternion error = bodyA.quaternion.clone().multiply(startRotation)
                .multiply(bodyB.quaternion.clone().inverse());
        // q and -q are the same rotation, so choosing the sign from w keeps the correction on the
        // short way round; the factor 2 turns the half-angle components into an angle for small
        // errors.
        float sign = error.w < 0f ? -2f : 2f;
        Vector3 axis = new Vector3();
        for (int i = 0; i < 3; i++) {
            axis.setZero().setValueAt(i, 1f);
            setAngularRow(rows.get(i), axis);
            rows.get(i).bias = BAUMGARTE * sign * (i == 0 ? error.x : i == 1 ? error.y : error.z) / deltaTime;
        }
        // perpendicular fills axis with a direction across worldAxis; for row 4, axis × worldAxis
        // gives a second direction across the axis, so the two rows cover the plane normal to the
        // slide.
        perpendicular(worldAxis, axis);
        for (int i = 3; i < 5; i++) {
            if (i == 4) axis.cross(worldAxis);
            setLinearRow(rows.get(i), axis, anchorA, anchorB);
            rows.get(i).bias = -BAUMGARTE * offset.dot(axis) / deltaTime;
        }
        // e.g. an offset of (0,0.5,0) along worldAxis (0,1,0) gives a travel of 0.5.
        currentPosition = offset.dot(worldAxis);
        currentPositionRate = bodyB.getVelocityAlongNormal(anchorB, worldAxis) - bodyA.getVelocityAlongNormal(anchorA, worldAxis);
        // Rows 5 and 6 both point along the slide; setMotorAndLimitRows then sets them up from the
        // travel just computed.
        setLinearRow(rows.get(5), worldAxis, anchorA, anchorB);
        setLinearRow(rows.get(6), worldAxis, anchorA, anchorB);
        setMotorAndLimitRows(currentPosition, deltaTime);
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
}
