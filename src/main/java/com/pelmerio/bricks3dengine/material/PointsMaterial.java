/*
 * Material for drawing point primitives with either one size value or a per-point sizes buffer,
 * and an optional texture. Shader source comes from raw resources. Having a texture adds the
 * USE_MAP define and is folded into hashValue, so textured and untextured variants hash
 * differently. onDestroy destroys the texture after the base cleanup.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.PointsMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.PointsMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

public class PointsMaterial extends Material {

    /**
     * Protected so subclasses can read it; null means no map is used.
     */
    protected Texture texture;
    /**
     * Holds one float per point by default; ParticleMaterial widens the item size to four.
     */
    public final FloatArrayBuffer sizes = new FloatArrayBuffer(1);
    private float size = 1;

    public PointsMaterial() {
    }

    public PointsMaterial(int color) {
        this.color = color;
    }

    public PointsMaterial(int color, float size) {
        this.color = color;
        this.size = size;
    }

    public PointsMaterial(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * Sets needsUpdate because switching between null and a texture changes the USE_MAP define.
     */
    public void setTexture(Texture texture) {
        this.texture = texture;
        needsUpdate = true;
    }

    public float getSize() {
        return size;
    }

    /**
     * Unlike setTexture, this does not set needsUpdate, because size feeds no define or hash here.
     */
    public void setSize(float size) {
        this.size = size;
    }

    public void setSizes(float[] arr) {
        // Copies the data in, then flags the buffer as changed.
        sizes.put(arr);
        sizes.setNeedsUpdate(true);
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new PointsMaterialUniforms(program);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        return new PointsMaterialAttributes(program);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.points_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.points_material_frag);
    }

    @Override
    public String hashValue() {
        // Texture presence toggles USE_MAP, so it must be part of the hash.
        return super.hashValue() + (texture != null ? "t" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (texture != null) {
            defines.put("USE_MAP");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (texture != null) {
            texture.onDestroy();
        }
    }

}
