package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A convex shape, described by its support mapping for GJK/EPA style collision tests.
 */
public interface ConvexShape {

    /**
     * Sets target to the point of the shape furthest along direction, in shape space.
     */
    void getSupportPoint(Vector3 direction, Vector3 target);
}
