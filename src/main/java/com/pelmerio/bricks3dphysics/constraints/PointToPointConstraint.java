/*
 * Ties a pivot fixed in bodyA to a pivot fixed in bodyB with three linear constraint rows, one per
 * world axis, which update rebuilds from the bodies' current poses each step.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Keeps a pivot of bodyA and a pivot of bodyB at the same world point; rotation stays free.
 */
public class PointToPointConstraint extends Constraint {

    public PointToPointConstraint(Body bodyA, Vector3 pivotA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, bodyB, pivotB);
        // One row per world axis in x, y, z order; update reads them by index 0 to 2, so there
        // must be exactly three.
        rows.add(new ConstraintRow());
        rows.add(new ConstraintRow());
        rows.add(new ConstraintRow());
    }

    @Override
    public void update(float deltaTime) {
        // Pivot offsets from each body's position, turned into world orientation by the body's
        // current rotation.
        Vector3 rA = localPointA.clone().applyQuaternion(bodyA.quaternion);
        Vector3 rB = localPointB.clone().applyQuaternion(bodyB.quaternion);
        // World gap from bodyA's pivot to bodyB's pivot; e.g. pivots at world (1,0,0) and
        // (1.2,0,0) give an error of (0.2,0,0).
        Vector3 error = rB.clone().add(bodyB.position).sub(bodyA.position).sub(rA);
        Vector3 axis = new Vector3();
        for (int i = 0; i < 3; i++) {
            ConstraintRow row = rows.get(i);
            axis.setZero().setValueAt(i, 1f);
            setLinearRow(row, axis, rA, rB);
            // Dividing by deltaTime turns the remaining distance into a velocity, so the row
            // removes the BAUMGARTE share of the gap per step; deltaTime must be non-zero.
            row.bias = -BAUMGARTE * error.getValueAt(i) / deltaTime;
        }
    }
}
