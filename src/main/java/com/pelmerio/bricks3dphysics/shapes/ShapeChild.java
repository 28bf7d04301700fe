/*
 * Places a shared shape on a body with its own offset, orientation, optional contact material and
 * tag. The setters return this so a child can be configured in one expression.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;

/**
 * A shape placed on a body at a local offset and orientation, with an optional contact material
 * that overrides the world's materials for its contacts.
 */
public class ShapeChild {
    public final Shape shape;
    /**
     * Final objects of the child's own, filled from the constructor arguments, so they are never
     * the caller's instances.
     */
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    /**
     * Null until set, in which case the child carries no material of its own.
     */
    private ContactMaterial contactMaterial;
    private Object tag;

    /**
     * A null position or quaternion leaves the origin or the identity.
     */
    public ShapeChild(Shape shape, Vector3 position, Quaternion quaternion) {
        this.shape = shape;
        if (position != null) this.position.copy(position);
        if (quaternion != null) this.quaternion.copy(quaternion);
    }

    public ContactMaterial getContactMaterial() {
        return contactMaterial;
    }

    public ShapeChild setContactMaterial(ContactMaterial contactMaterial) {
        this.contactMaterial = contactMaterial;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public ShapeChild setTag(Object tag) {
        this.tag = tag;
        return this;
    }
}
