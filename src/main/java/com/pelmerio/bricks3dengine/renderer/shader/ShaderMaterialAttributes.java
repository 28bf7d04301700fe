/*
 * Lets a ShaderMaterial feed its own vertex attributes. After the standard geometry attributes, it
 * refreshes each Attribute's location against this program, then calls the material's hook, which
 * sees locations resolved for this program.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Binds the geometry attributes and the caller-defined attributes of a ShaderMaterial.
 */
public class ShaderMaterialAttributes extends MaterialAttributes {

    private final int program;

    public ShaderMaterialAttributes(int program) {
        super(program);
        this.program = program;
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        super.assign(renderer, geometry, material);
        ShaderMaterial shaderMaterial = (ShaderMaterial) material;
        for (Attribute attribute : shaderMaterial.getAttributes()) {
            // Locations are fetched again on every assign, so Attribute objects that were used
            // with another program get this program's locations before the hook runs.
            attribute.fetchLocation(program);
        }
        shaderMaterial.onAssignMaterialAttributes(renderer);
    }
}
