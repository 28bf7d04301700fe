package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * A uniform grid of spheres for fast neighbour queries.
 */
public class GridIndex {

    /**
     * Clears result and fills it with the spheres that come within radius of center.
     */
    public void query(Vector3 center, float radius, ArrayList<Sphere> result) {
        throw new UnsupportedOperationException("not written yet");
    }
}
