/*
 * Declares what every collision shape provides: world bounds for a placement, a bounding radius,
 * diagonal inertia for a mass, and a drawing geometry. Subclasses set their type in the
 * constructor and compute boundingRadius there once their own fields are set; a tag carries caller
 * data.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Base of the collision shapes. A shape is placed on a body through a ShapeChild, so one shape can
 * be shared by several bodies.
 */
public abstract class Shape {

    /**
     * Kind of shape, set by each subclass.
     */
    public final byte type;

    /**
     * Radius of the sphere around the shape's local origin that holds the whole shape.
     */
    public float boundingRadius;

    /**
     * Caller data, not read by the shape itself.
     */
    private Object tag;

    protected Shape(byte type) {
        this.type = type;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public Shape setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Sets box to the world bounds of the shape placed at position with quaternion.
     */
    public abstract void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box);

    /**
     * Stores the result in boundingRadius; each shape calls it from its constructor once its size
     * fields are set.
     */
    public abstract void computeBoundingRadius();

    /**
     * Sets target to the diagonal of the inertia tensor for the given mass, in shape space.
     */
    public abstract void computeLocalInertia(float mass, Vector3 target);

    public abstract Geometry toGeometry();
}
