/*
 * Holds one touching pair of shapes with their bodies and the contact constraints found for that
 * pair in the current step; all fields are public and filled by the caller.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;

/**
 * A touching pair of shapes of two bodies and the contact constraints found between them in the
 * current step.
 */
public class ContactDetails {
    public Body bodyA;
    public Body bodyB;
    public ShapeChild shapeA;
    public ShapeChild shapeB;
    public final ArrayList<ContactConstraint> contactConstraints = new ArrayList<>();
}
