/*
 * Pairs a geometry with a material for triangle drawing. clone builds a new Mesh that shares both,
 * then copy brings over the transform and flags but no children.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;

/**
 * Object drawn as triangles of a geometry with a material.
 */
public class Mesh extends Object3D {

    public Mesh(Geometry geometry, Material material) {
        this.geometry = geometry;
        this.material = material;
    }

    @Override
    public Mesh clone() {
        return (Mesh) new Mesh(geometry, material).copy(this);
    }
}
