/*
 * Stores one friction and restitution pair; the setters return this, so calls chain, e.g. new
 * ContactMaterial().setFriction(0.5f).setRestitution(0.2f).
 */
package com.pelmerio.bricks3dphysics.core;

/**
 * Friction and restitution used for the contacts between two bodies or shapes.
 */
public class ContactMaterial {

    /**
     * Defaults for the no-argument constructor: friction 0.3 and no bounce.
     */
    private float friction = 0.3f;
    private float restitution = 0f;

    public ContactMaterial() {
    }

    public ContactMaterial(float friction, float restitution) {
        this.friction = friction;
        this.restitution = restitution;
    }

    public float getFriction() {
        return friction;
    }

    public ContactMaterial setFriction(float friction) {
        this.friction = friction;
        return this;
    }

    public float getRestitution() {
        return restitution;
    }

    public ContactMaterial setRestitution(float restitution) {
        this.restitution = restitution;
        return this;
    }
}
