/*
 * Extends the mesh material with a specular color, a shininess value and an optional normal
 * texture, and supplies Phong shaders from raw resources plus a MeshPhongMaterialUniforms block.
 * The normal texture is the only added field that reaches compilation: its presence appends one
 * flag to the MeshMaterial hash and adds a USE_NORMAL_MAP define, so setting it marks the material
 * for recompilation. Specular color and shininess stay out of both, and onDestroy frees the normal
 * texture after the inherited textures.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshPhongMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A material for shiny surfaces with specular highlights.
 */
public class MeshPhongMaterial extends MeshMaterial {
    /**
     * As with the Gouraud values, these leave needsUpdate untouched, since no hash or define
     * depends on them.
     */
    private int specularColor = 0x808080;
    private float shininess = 30f;
    private Texture normalTexture;

    public MeshPhongMaterial() {
    }

    public MeshPhongMaterial(int color) {
        super(color);
    }

    public MeshPhongMaterial(int color, int specularColor, float shininess) {
        super(color);
        this.specularColor = specularColor;
        this.shininess = shininess;
    }

    public MeshPhongMaterial(Texture texture) {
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
        return new MeshPhongMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        // Base and mesh fields are copied first. Only a Phong source also passes on its specular
        // values and normal texture, and the copy holds that same Texture object rather than a
        // copy of it.
        super.copy(source);
        if (!(source instanceof MeshPhongMaterial))
            return this;
        MeshPhongMaterial material = (MeshPhongMaterial) source;
        specularColor = material.specularColor;
        shininess = material.shininess;
        normalTexture = material.normalTexture;
        return this;
    }

    public Texture getNormalTexture() {
        return normalTexture;
    }

    public void setNormalTexture(Texture normalTexture) {
        this.normalTexture = normalTexture;
        // Its presence decides USE_NORMAL_MAP and a hash flag, so a change needs recompilation.
        needsUpdate = true;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new MeshPhongMaterialUniforms(program);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mesh_phong_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mesh_phong_material_frag);
    }

    @Override
    public String hashValue() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.hashValue());
        // A single trailing flag keeps programs with and without normal mapping apart; for
        // example, a mesh hash ending in f gains a t when a normal texture is set.
        builder.append(normalTexture != null ? "t" : "f");
        return builder.toString();
    }

    @Override
    public void onCompileShader(Defines defines) {
        // Calling the superclass first puts the base and mesh defines in place before the
        // normal-map define is added.
        super.onCompileShader(defines);
        if (normalTexture != null) {
            defines.put("USE_NORMAL_MAP");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (normalTexture != null)
            normalTexture.onDestroy();
    }
}
