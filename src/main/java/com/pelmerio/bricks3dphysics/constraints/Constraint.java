/*
 * Base for joints and contacts that are solved as scalar rows. update fills each row's Jacobian,
 * bias and bounds, ConstraintRow.update turns these into solver terms, warmStart reapplies last
 * step's impulses, and onAfterIterate lets rows adjust during the solve. The static helpers build
 * the common row shapes so that every row measures a velocity of bodyB minus bodyA.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

/**
 * A constraint between two bodies, solved as a set of rows by the PGS solver. The anchors
 * localPointA and localPointB are in the local space of their bodies.
 */
public abstract class Constraint {
    /**
     * Share of a position error corrected per step.
     */
    protected static final float BAUMGARTE = 0.2f;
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
            // Scaling in place means the solver keeps accumulating from the scaled value; the iMJ
            // terms are those last set by ConstraintRow.update, so they must belong to the current
            // Jacobians.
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
        // Cloned so the stored local anchor is not overwritten; the next line writes bodyB's world
        // anchor into target, adds this one and halves the sum.
        Vector3 a = localPointA.clone().transform(bodyA.position, bodyA.quaternion);
        return localPointB.transform(bodyB.position, bodyB.quaternion, target).add(a).multiply(0.5f);
    }

    /**
     * Sets row on the relative velocity along axis of the anchor points rA and rB, given relative
     * to the body positions in world orientation.
     */
    protected static void setLinearRow(ConstraintRow row, Vector3 axis, Vector3 rA, Vector3 rB) {
        // With these signs J·v equals axis·(vB + wB×rB) minus axis·(vA + wA×rA), the speed of
        // anchor B relative to anchor A along axis, because (axis×rA)·wA equals -axis·(wA×rA).
        row.linearAxisJA.copy(axis).negate();
        row.linearAxisJB.copy(axis);
        row.angularAxisJA.crossVectors(axis, rA);
        row.angularAxisJB.crossVectors(rB, axis);
    }

    /**
     * Sets row on the relative angular velocity about axis.
     */
    protected static void setAngularRow(ConstraintRow row, Vector3 axis) {
        row.linearAxisJA.setZero();
        row.linearAxisJB.setZero();
        row.angularAxisJA.copy(axis).negate();
        row.angularAxisJB.copy(axis);
    }

    /**
     * A limit row pushing value back into lower..upper, or holding it when both are equal; rows
     * within the range are disabled.
     */
    protected static void setLimitRow(ConstraintRow row, float value, float lower, float upper, float deltaTime) {
        boolean locked = lower == upper;
        // Example with lower -1 and upper 1: value 0 disables the row and clears its impulse, so a
        // later warm start begins at zero, while value 1.2 enables it with target 1.
        row.enabled = locked || value <= lower || value >= upper;
        if (!row.enabled) {
            row.totalImpulse = 0f;
            return;
        }
        float target = value <= lower ? lower : upper;
        // Continuing the example, bias is 0.2 * (1 - 1.2) / deltaTime, a negative velocity, and
        // the bounds below allow only impulses of zero or less; at the lower bound only positive
        // ones are allowed, and a locked row is unbounded both ways.
        row.bias = BAUMGARTE * (target - value) / deltaTime;
        row.minImpulse = locked || value >= upper ? -Float.MAX_VALUE : 0f;
        row.maxImpulse = locked || value <= lower ? Float.MAX_VALUE : 0f;
    }

    /**
     * A motor row driving the row's velocity to targetVelocity with at most maxForce.
     */
    protected static void setMotorRow(ConstraintRow row, boolean enabled, float targetVelocity, float maxForce, float deltaTime) {
        row.enabled = enabled;
        row.bias = targetVelocity;
        // Force becomes a per-step impulse: maxForce 10 with deltaTime 0.02 bounds the impulse to
        // plus or minus 0.2.
        row.maxImpulse = maxForce * deltaTime;
        row.minImpulse = -row.maxImpulse;
        if (!enabled) row.totalImpulse = 0f;
    }

    /**
     * Sets target to a unit vector perpendicular to the unit vector n.
     */
    protected static Vector3 perpendicular(Vector3 n, Vector3 target) {
        // Both choices are n crossed with a unit axis (x here, z below), so they are perpendicular
        // to n; the branch keeps the length away from zero, e.g. n = (1, 0, 0) gives (0, -1, 0).
        if (Math.abs(n.x) < 0.57735f) target.set(0f, n.z, -n.y);
        else target.set(n.y, -n.x, 0f);
        return target.normalize();
    }

    public Object getTag() {
        return tag;
    }

    public Constraint setTag(Object tag) {
        this.tag = tag;
        return this;
    }
}
