/*
 * Adds a damped spring to the slider: after the slider rows are built, update applies equal and
 * opposite forces along the axis at the two anchors, pulling the travel back towards 0.
 * calculateStiffness picks a stiffness for a wanted oscillation frequency from the two masses.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * A slider whose travel is pushed back towards 0 by a damped spring.
 */
public class SpringConstraint extends SliderConstraint {
    /**
     * stiffness and damping start at 0, so until they are set the spring applies no force.
     */
    private float stiffness;
    private float damping;

    public SpringConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, axisA, bodyB, pivotB);
    }

    /**
     * Stiffness suited to the two bodies' masses: with it the bodies swing about each other factor
     * times a second (the reduced mass times (2 pi factor) squared).
     */
    public static float calculateStiffness(Body bodyA, Body bodyB, float factor) {
        // e.g. factor 1 gives omega ≈ 6.283; with two bodies of mass 1 (reduced mass 0.5) the
        // stiffness is ≈ 19.74.
        float omega = 2f * (float) Math.PI * factor;
        return reducedMass(bodyA, bodyB) * omega * omega;
    }

    /**
     * The mass that both bodies together oppose to a push between them; a static body counts as
     * infinitely heavy.
     */
    private static float reducedMass(Body bodyA, Body bodyB) {
        float invMass = bodyA.getInvMass() + bodyB.getInvMass();
        // Two static bodies give an inverse-mass sum of 0; returning 0 avoids dividing by zero,
        // and both stiffness and critical damping then come out 0.
        return invMass > 0f ? 1f / invMass : 0f;
    }

    /**
     * Besides the slider rows, applies the spring force -stiffness * travel minus the damping
     * force to both bodies; damping is the share of critical damping.
     */
    @Override
    public synchronized void update(float deltaTime) {
        // Must run first: it refreshes worldAxis, the anchors, currentPosition and
        // currentPositionRate, which are read below.
        super.update(deltaTime);
        // Critical damping is 2 sqrt(k m); e.g. stiffness 20, reduced mass 0.5 and damping 0.5
        // give c = 0.5 * 2 * sqrt(10) ≈ 3.16.
        float c = damping * 2f * (float) Math.sqrt(stiffness * reducedMass(bodyA, bodyB));
        float force = -stiffness * currentPosition - c * currentPositionRate;
        Vector3 f = worldAxis.clone().multiply(force);
        bodyB.applyForce(f, anchorB);
        // bodyA gets the opposite force at its anchor, so the pair's total force is zero.
        bodyA.applyForce(f.negate(), anchorA);
    }

    public void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }

    public void setDamping(float damping) {
        this.damping = damping;
    }
}
