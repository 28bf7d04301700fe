package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;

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

    @Override
    public void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }
}
