package com.pelmerio.bricks3dengine.renderer.shader;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Assigns the uniforms of a PointsMaterial.
 */
public class PointsMaterialUniforms extends MaterialUniforms {

    public PointsMaterialUniforms(int program) {
        super(program);
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        throw new UnsupportedOperationException("not written yet");
    }
}
