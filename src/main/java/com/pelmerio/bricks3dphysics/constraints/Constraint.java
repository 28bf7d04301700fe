package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

/**
 * A constraint between two bodies, solved as a set of rows by the PGS solver. The anchors
 * localPointA and localPointB are in the local space of their bodies.
 */
public abstract class Constraint {
    public Body bodyA;
    public Body bodyB;
    public final Vector3 localPointA = new Vector3();
    public final Vector3 localPointB = new Vector3();
    public final ArrayList<ConstraintRow> rows = new ArrayList<>();
    private Object tag;

    protected Constraint() {
    }

    protected Constraint(Body bodyA, Vector3 localPointA, Body bodyB, Vector3 localPointB) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.localPointA.copy(localPointA);
        this.localPointB.copy(localPointB);
    }

    /**
     * Sets the rows' Jacobians, bias and impulse bounds for the coming solve.
     */
    public abstract void update(float deltaTime);

    /**
     * Starts each enabled row from its last impulse scaled by factor, applied to the solver
     * velocities of both bodies.
     */
    public void warmStart(float factor) {
        for (ConstraintRow row : rows) {
            if (!row.enabled) continue;
            row.totalImpulse *= factor;
            bodyA.solveProperties.linearVelocity.multiplyAdd(row.totalImpulse, row.iMJlA);
            bodyB.solveProperties.linearVelocity.multiplyAdd(row.totalImpulse, row.iMJlB);
            bodyA.solveProperties.angularVelocity.multiplyAdd(row.totalImpulse, row.iMJaA);
            bodyB.solveProperties.angularVelocity.multiplyAdd(row.totalImpulse, row.iMJaB);
        }
    }

    /**
     * Called by the solver after each row iteration; rows that depend on others (e.g. friction
     * on the normal impulse) adjust here.
     */
    public void onAfterIterate(ConstraintRow row) {
    }

    /**
     * Sets target to the midpoint of both anchors in world space.
     */
    public Vector3 getCenter(Vector3 target) {
        Vector3 a = localPointA.clone().transform(bodyA.position, bodyA.quaternion);
        return localPointB.transform(bodyB.position, bodyB.quaternion, target).add(a).multiply(0.5f);
    }

    public Object getTag() {
        return tag;
    }

    public Constraint setTag(Object tag) {
        this.tag = tag;
        return this;
    }
}
