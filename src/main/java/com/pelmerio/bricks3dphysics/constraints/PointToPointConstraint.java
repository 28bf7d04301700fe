package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Keeps a pivot of bodyA and a pivot of bodyB at the same world point; rotation stays free.
 */
public class PointToPointConstraint extends Constraint {

    public PointToPointConstraint(Body bodyA, Vector3 pivotA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, bodyB, pivotB);
        rows.add(new ConstraintRow());
        rows.add(new ConstraintRow());
        rows.add(new ConstraintRow());
    }

    @Override
    public void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }
}
