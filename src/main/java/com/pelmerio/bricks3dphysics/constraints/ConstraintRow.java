/*
 * Holds one scalar constraint row and prepares it for the solver. update multiplies the Jacobian
 * by each body's inverse mass and world inverse inertia, then sums the effective inverse mass and
 * the impulse implied by the given velocities.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * One scalar row of a constraint: its Jacobian (linear and angular parts for each body), the
 * impulse bounds and the values the PGS solver reads.
 */
public class ConstraintRow {
    public final Vector3 linearAxisJA = new Vector3();
    public final Vector3 linearAxisJB = new Vector3();
    public final Vector3 angularAxisJA = new Vector3();
    public final Vector3 angularAxisJB = new Vector3();

    /**
     * Inverse mass times Jacobian, i.e. the velocity change of each body per unit impulse.
     */
    public final Vector3 iMJlA = new Vector3();
    public final Vector3 iMJlB = new Vector3();
    public final Vector3 iMJaA = new Vector3();
    public final Vector3 iMJaB = new Vector3();

    /**
     * Velocity along the row that the constraint wants, e.g. a position correction or a bounce.
     */
    public float bias;
    /**
     * Reciprocal of J·M⁻¹·Jᵀ, the impulse needed per unit of row velocity; zero when nothing can
     * move the row.
     */
    public float invJD;
    /**
     * Impulse that would bring the row velocity to bias, starting from the velocities passed to
     * update.
     */
    public float rhs;
    public float minImpulse = -Float.MAX_VALUE;
    public float maxImpulse = Float.MAX_VALUE;
    /**
     * Accumulated impulse kept between steps for warmStart; disabled limit and motor rows reset
     * it.
     */
    public float totalImpulse;
    public boolean enabled = true;

    /**
     * Recomputes the inverse-mass terms, the inverse effective mass and the right-hand side from
     * the given body velocities.
     */
    public void update(Constraint constraint, Vector3 velocityA, Vector3 angularVelocityA,
                       Vector3 velocityB, Vector3 angularVelocityB) {
        Body.SolveProperties a = constraint.bodyA.solveProperties;
        Body.SolveProperties b = constraint.bodyB.solveProperties;
        iMJlA.copy(linearAxisJA).multiply(a.invMass);
        iMJlB.copy(linearAxisJB).multiply(b.invMass);
        Matrix3.multiplyVector(a.invInertiaWorld, angularAxisJA, iMJaA);
        Matrix3.multiplyVector(b.invInertiaWorld, angularAxisJB, iMJaB);
        float jd = linearAxisJA.dot(iMJlA) + linearAxisJB.dot(iMJlB)
                + angularAxisJA.dot(iMJaA) + angularAxisJB.dot(iMJaB);
        // jd is zero when both bodies have zero inverse mass and inverse inertia or the Jacobian
        // is zero; an invJD of 0 then makes rhs 0 instead of dividing by zero.
        invJD = jd > 0f ? 1f / jd : 0f;
        float jv = linearAxisJA.dot(velocityA) + linearAxisJB.dot(velocityB)
                + angularAxisJA.dot(angularVelocityA) + angularAxisJB.dot(angularVelocityB);
        // Example: jv -2, bias 0 and invJD 0.5 give rhs 1.
        rhs = (bias - jv) * invJD;
    }
}
