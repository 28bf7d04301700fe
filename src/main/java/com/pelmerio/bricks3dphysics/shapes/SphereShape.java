/*
 * Models a sphere by its radius alone; every derived value follows from it.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A sphere centred on the shape origin.
 */
public class SphereShape extends Shape implements ConvexShape {

    public final float radius;

    public SphereShape(float radius) {
        super((byte) 1);
        this.radius = radius;
        computeBoundingRadius();
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        // The quaternion is not needed, since turning a sphere does not change its bounds.
        box.min.set(position.x - radius, position.y - radius, position.z - radius);
        box.max.set(position.x + radius, position.y + radius, position.z + radius);
    }

    @Override
    public void computeBoundingRadius() {
        boundingRadius = radius;
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        // Uses 2/5 m r² on every axis; mass 5 and radius 2 give 8.
        float i = 0.4f * mass * radius * radius;
        target.set(i, i, i);
    }

    @Override
    public Geometry toGeometry() {
        return new SphereGeometry(radius, 8, 4);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 target) {
        // A zero direction gives the origin.
        float length = direction.length();
        if (length > 0f) {
            // The direction is scaled to the radius, e.g. (0, 3, 4) with radius 2 gives (0, 1.2,
            // 1.6).
            target.copy(direction).multiply(radius / length);
        } else {
            target.setZero();
        }
    }
}
