/*
 * Builds a contact's three rows each step from normal, the contact offsets, penetration depth,
 * friction and restitution. update sets the normal row's bias and the friction bounds from the
 * last normal impulse. onAfterIterate then keeps the friction bounds following the normal impulse
 * while the solver iterates.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * A contact between two bodies: a non-penetration row along the normal and two friction rows.
 * normal points from bodyA to bodyB; localPointA and localPointB are the contact points relative
 * to each body's position, in world orientation.
 */
public class ContactConstraint extends Constraint {
    public final Vector3 normal = new Vector3();
    /**
     * The contact point in world space.
     */
    public final Vector3 contactPoint = new Vector3();
    private float friction;
    private float restitution;
    private float penetrationDepth;

    public ContactConstraint() {
        rows.add(new ConstraintRow());
        rows.add(new ConstraintRow());
        rows.add(new ConstraintRow());
    }

    public void setFriction(float friction) {
        this.friction = friction;
    }

    public void setRestitution(float restitution) {
        this.restitution = restitution;
    }

    /**
     * Negative while the bodies overlap.
     */
    public void setPenetrationDepth(float penetrationDepth) {
        this.penetrationDepth = penetrationDepth;
    }

    /**
     * The normal row pushes the bodies apart by a share of the overlap per step, lets a gap close
     * within the step, and bounces approaching bodies by the restitution. The friction rows are
     * bounded by friction times the normal impulse.
     */
    @Override
    public void update(float deltaTime) {
        ConstraintRow normalRow = rows.get(0);
        setLinearRow(normalRow, normal, localPointA, localPointB);
        normalRow.minImpulse = 0f;
        normalRow.maxImpulse = Float.MAX_VALUE;
        // Negative while the anchors approach each other, since normal points from bodyA to bodyB.
        float approach = bodyB.getVelocityAlongNormal(localPointB, normal) - bodyA.getVelocityAlongNormal(localPointA, normal);
        // Example: an overlap with depth -0.01 and deltaTime 0.02 gives bias 0.1, a separating
        // speed; a gap of 0.01 gives -0.5, which allows an approach that just closes the gap this
        // step.
        float bias = penetrationDepth > 0f ? -penetrationDepth / deltaTime : -BAUMGARTE * penetrationDepth / deltaTime;
        float threshold = bodyA.world != null ? bodyA.world.getGravityLength() * deltaTime * 2f : 0f;
        // Only approaches faster than two steps of gravity bounce, and across a gap only ones that
        // would close it this step; e.g. approach -3 with restitution 0.5 raises bias to 1.5.
        if (approach < -threshold && (penetrationDepth <= 0f || approach * deltaTime < -penetrationDepth)) {
            bias = Math.max(bias, -restitution * approach);
        }
        normalRow.bias = bias;
        Vector3 tangent = perpendicular(normal, Vector3Pool.get());
        for (int i = 1; i < 3; i++) {
            ConstraintRow row = rows.get(i);
            // The second tangent is the first crossed with normal, so both friction directions are
            // unit length and perpendicular to normal and to each other.
            if (i == 2) tangent.cross(normal);
            setLinearRow(row, tangent, localPointA, localPointB);
            row.bias = 0f;
            row.enabled = friction > 0f;
            // Uses the normal impulse left from the previous solve until onAfterIterate updates
            // it.
            row.maxImpulse = friction * normalRow.totalImpulse;
            row.minImpulse = -row.maxImpulse;
        }
        Vector3Pool.free(tangent);
    }

    /**
     * Keeps the friction bounds at friction times the current normal impulse.
     */
    @Override
    public void onAfterIterate(ConstraintRow row) {
        if (row != rows.get(0)) return;
        // Example: friction 0.5 and a normal impulse of 4 bound each friction row to plus or minus
        // 2.
        float max = friction * row.totalImpulse;
        for (int i = 1; i < 3; i++) {
            rows.get(i).maxImpulse = max;
            rows.get(i).minImpulse = -max;
        }
    }
}
