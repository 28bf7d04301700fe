/*
 * Uploads a ShaderMaterial's own uniforms. The base uniforms go first; then each Uniform gets its
 * location in this program, and then the material's hook runs.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Assigns the caller-defined uniforms of a ShaderMaterial.
 */
public class ShaderMaterialUniforms extends MaterialUniforms {

    private final int program;

    public ShaderMaterialUniforms(int program) {
        super(program);
        this.program = program;
    }

    /**
     * Locations are fetched on every call, since materials that share this program keep their own
     * uniform lists.
     */
    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);
        ShaderMaterial shaderMaterial = (ShaderMaterial) material;
        for (Uniform uniform : shaderMaterial.getUniforms()) {
            // Each Uniform's location is overwritten here, so whatever it held from another
            // program does not reach the hook.
            uniform.fetchLocation(program);
        }
        // Locations must be fetched before this hook, because Uniform.assign skips any uniform
        // still at -1.
        shaderMaterial.onAssignMaterialUniforms(renderer);
    }
}
