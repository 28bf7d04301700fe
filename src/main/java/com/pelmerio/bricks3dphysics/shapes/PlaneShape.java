/*
 * Models an infinite plane that is meant to sit on static bodies. It reports unlimited bounds,
 * radius and drawing size, and no inertia, so broad tests always include it.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * An infinite plane through the shape origin whose normal is the local +z axis; everything behind
 * it is solid.
 */
public class PlaneShape extends Shape {

    public PlaneShape() {
        super((byte) 6);
        computeBoundingRadius();
    }

    /**
     * Unbounded, except that a normal along a world axis bounds the solid side at the plane.
     */
    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        Vector3 normal = Vector3Pool.get();
        // The local +z normal is turned by the quaternion to find which world side is solid.
        normal.set(0f, 0f, 1f).applyQuaternion(quaternion);
        box.min.set(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        box.max.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        final float e = 1e-6f;
        // Only a normal lying on a world axis within 1e-6 clips one side of the box to the plane,
        // e.g. a normal of +y sets max.y to position.y, leaving everything below; any tilted plane
        // keeps the whole box unbounded.
        if (Math.abs(normal.x - 1f) < e) box.max.x = position.x;
        else if (Math.abs(normal.x + 1f) < e) box.min.x = position.x;
        else if (Math.abs(normal.y - 1f) < e) box.max.y = position.y;
        else if (Math.abs(normal.y + 1f) < e) box.min.y = position.y;
        else if (Math.abs(normal.z - 1f) < e) box.max.z = position.z;
        else if (Math.abs(normal.z + 1f) < e) box.min.z = position.z;
        Vector3Pool.free(normal);
    }

    @Override
    public void computeBoundingRadius() {
        // The largest float, so any bounding-sphere test includes the plane.
        boundingRadius = Float.MAX_VALUE;
    }

    /**
     * A plane is only used on static bodies, so it adds no inertia.
     */
    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        target.setZero();
    }

    /**
     * A square of the largest world size (65536) standing for the unbounded plane.
     */
    @Override
    public Geometry toGeometry() {
        return new PlaneGeometry(65536f, 65536f);
    }
}
