/*
 * A Mesh under its own type, adding no state or behaviour.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;

/**
 * The water surface of a terrain.
 */
public class WaterMesh extends Mesh {

    public WaterMesh(Geometry geometry, Material material) {
        super(geometry, material);
    }
}
