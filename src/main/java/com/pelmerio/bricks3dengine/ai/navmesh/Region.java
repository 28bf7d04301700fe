package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * One convex polygon of a NavMesh, with the plane it lies in.
 */
public class Region {
    public final Plane plane = new Plane();

    public Vector3 randomPoint() {
        throw new UnsupportedOperationException("not written yet");
    }
}
