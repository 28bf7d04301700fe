/*
 * Binds the vertex inputs for point rendering. After the base geometry attributes, it feeds the
 * per-point sizes; when the material has no sizes, it sets a constant attribute value of 1 so
 * every point still gets a size.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Binds the attributes of a PointsMaterial: the geometry plus the per-point sizes, or a size of 1
 * for every point when there are none.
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
        FloatArrayBuffer sizes = ((PointsMaterial) material).sizes;
        if (sizes.isEmpty()) {
            // glVertexAttrib1f sets the value used while no array is enabled at this location. It
            // is skipped for -1, because the program then has no size input.
            if (sizeId != -1) GLES20.glVertexAttrib1f(sizeId, 1);
        } else {
            renderer.bindVertexAttribute(sizeId, sizes);
        }
    }
}
