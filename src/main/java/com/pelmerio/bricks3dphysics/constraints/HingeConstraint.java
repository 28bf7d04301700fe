/*
 * Keeps two bodies' pivots together and their axes aligned, leaving only rotation about the axis,
 * which it measures and then limits or drives. update fills seven rows each step: three linear
 * pivot rows, two angular alignment rows, then the motor and limit rows about the world axis. It
 * also stores the angle and rate that the getters return.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Joins two bodies at a pivot so they only turn about one axis (in bodyA's space), with optional
 * angle limits and a motor.
 */
public class HingeConstraint extends AxisConstraint {
    private float currentAngle;
    private float currentAngleRate;
    private final Vector3 axisB = new Vector3();

    public HingeConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, axisA, bodyB, pivotB);
        // axisB is the axis in bodyB's frame that matches axisA in world space at construction:
        // bodyB's rotation applied to it equals bodyA's rotation applied to axisA.
        axisB.copy(this.axisA).applyQuaternion(startRotation.clone().inverse());
    }

    /**
     * Rows 0-2 join the pivots, 3-4 keep the axes of both bodies aligned, 5 is the motor and 6 the
     * angle limit.
     */
    @Override
    public synchronized void update(float deltaTime) {
        Vector3 rA = localPointA.clone().applyQuaternion(bodyA.quaternion);
        Vector3 rB = localPointB.clone().applyQuaternion(bodyB.quaternion);
        Vector3 error = rB.clone().add(bodyB.position).sub(bodyA.position).sub(rA);
        Vector3 axis = new Vector3();
        for (int i = 0; i < 3; i++) {
            axis.setZero().setValueAt(i, 1f);
            setLinearRow(rows.get(i), axis, rA, rB);
            // error points from anchor A to anchor B, so an error.x of 0.1 with deltaTime 0.02
            // asks for a velocity of -1 along x.
            rows.get(i).bias = -BAUMGARTE * error.getValueAt(i) / deltaTime;
        }
        Vector3 a = axisA.clone().applyQuaternion(bodyA.quaternion);
        Vector3 b = axisB.clone().applyQuaternion(bodyB.quaternion);
        // b × a is zero when the world axes agree; its parts along two directions perpendicular to
        // a drive rows 3 and 4 back toward alignment.
        error.crossVectors(b, a);
        perpendicular(a, axis);
        for (int i = 3; i < 5; i++) {
            if (i == 4) axis.cross(a);
            setAngularRow(rows.get(i), axis);
            rows.get(i).bias = BAUMGARTE * error.dot(axis) / deltaTime;
        }
        // Dividing out startRotation makes the angle zero in the pose at construction.
        Quaternion rotation = bodyA.quaternion.clone().inverse().multiply(bodyB.quaternion)
                .multiply(startRotation.clone().inverse());
        currentAngle = rotation.getAngle(axisA);
        currentAngleRate = bodyB.angularVelocity.dot(a) - bodyA.angularVelocity.dot(a);
        setAngularRow(rows.get(5), a);
        setAngularRow(rows.get(6), a);
        setMotorAndLimitRows(currentAngle, deltaTime);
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
        // Stored in radians to match currentAngle, which setLimitRow compares against; equal
        // values lock the hinge, and 90 becomes about 1.5708.
        lowerLimit = (float) Math.toRadians(lower);
        upperLimit = (float) Math.toRadians(upper);
    }
}
