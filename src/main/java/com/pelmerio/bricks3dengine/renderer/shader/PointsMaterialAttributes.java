package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Binds the attributes of a PointsMaterial: the geometry plus the per-point sizes.
 */
public class PointsMaterialAttributes extends MaterialAttributes {

    private final int sizeId;

    public PointsMaterialAttributes(int program) {
        super(program);
        this.sizeId = GLES20.glGetAttribLocation(program, "size");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        super.assign(renderer, geometry, material);
        renderer.bindVertexAttribute(sizeId, ((PointsMaterial) material).sizes);
    }
}
