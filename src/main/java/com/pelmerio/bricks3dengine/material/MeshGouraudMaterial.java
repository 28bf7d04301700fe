/*
 * Defines a mesh material that adds a specular color and a shininess value to the inherited
 * MeshMaterial state, and loads its own vertex and fragment shaders from raw resources. It hands
 * the renderer a MeshGouraudMaterialUniforms block in place of the plain mesh block, while hashing
 * and shader defines come unchanged from MeshMaterial.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshGouraudMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * The Gouraud material can be used to create shiny objects.
 */
public class MeshGouraudMaterial extends MeshMaterial {
    /**
     * Neither field enters hashValue or the shader defines, and their setters leave needsUpdate
     * alone, so two Gouraud materials that differ only here produce the same hash.
     */
    private int specularColor = 0x808080;
    private float shininess = 30f;

    public MeshGouraudMaterial() {
    }

    public MeshGouraudMaterial(int color) {
        super(color);
    }

    public MeshGouraudMaterial(int color, int specularColor, float shininess) {
        super(color);
        this.specularColor = specularColor;
        this.shininess = shininess;
    }

    public MeshGouraudMaterial(Texture texture) {
        super(texture);
    }

    public int getSpecularColor() {
        return specularColor;
    }

    public void setSpecularColor(int specularColor) {
        this.specularColor = specularColor;
    }

    public float getShininess() {
        return shininess;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    @Override
    public Material clone() {
        return new MeshGouraudMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        // The superclass copies the base and mesh fields first; a source of another class stops
        // here, and this material keeps its own specular color and shininess.
        super.copy(source);
        if (!(source instanceof MeshGouraudMaterial))
            return this;
        MeshGouraudMaterial material = (MeshGouraudMaterial) source;
        specularColor = material.specularColor;
        shininess = material.shininess;
        return this;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new MeshGouraudMaterialUniforms(program);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mesh_gouraud_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mesh_gouraud_material_frag);
    }
}
