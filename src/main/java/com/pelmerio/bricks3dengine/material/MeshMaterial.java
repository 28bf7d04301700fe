package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A basic mesh material with texture and environment texture support.
 */
public class MeshMaterial extends Material {
    private Texture texture, environmentTexture;
    private float[] tileOffsetScale;
    private Material.TextureCombine textureCombine = Material.TextureCombine.MULTIPLY;
    private float reflectivity = 1f;
    private boolean tileRepeat = false;

    public MeshMaterial() {
    }

    public MeshMaterial(int color) {
        // Sets the field directly, with the same effect as setColor.
        this.color = color;
    }

    public MeshMaterial(Texture texture) {
        // Goes through setTexture so needsUpdate is set.
        this.setTexture(texture);
    }

    /**
     * Returns the texture associated with the material.
     *
     * @return The texture associated with the material.
     */
    public Texture getTexture() {
        return texture;
    }

    /**
     * Sets the texture associated with the material.
     *
     * @param value The texture associated with the material.
     */
    public void setTexture(Texture value) {
        texture = value;
        // Texture presence decides USE_MAP and a hash flag, so a change needs recompilation.
        needsUpdate = true;
    }

    /**
     * Returns the environment texture associated with the material.
     *
     * @return The environment texture associated with the material.
     */
    public Texture getEnvironmentTexture() {
        return environmentTexture;
    }

    /**
     * Sets the environment texture associated with the material.
     *
     * @param value The environment texture associated with the material.
     */
    public void setEnvironmentTexture(Texture value) {
        environmentTexture = value;
        // Its presence decides USE_ENVIRONMENT_MAP and a hash flag, as with the texture.
        needsUpdate = true;
    }

    /**
     * Returns how much the environment map affects the surface.
     *
     * @return How much the environment map affects the surface.
     */
    public float getReflectivity() {
        return reflectivity;
    }

    /**
     * Defines how much the environment map affects the surface;
     * also see {@link #getReflectivity()}.
     *
     * @param value How much the environment map affects the surface.
     */
    public void setReflectivity(float value) {
        reflectivity = value;
    }

    /**
     * Returns the texture combine.
     *
     * @return The texture combine.
     */
    public TextureCombine getTextureCombine() {
        return textureCombine;
    }

    /**
     * Defines how the texture is combined with the material color.
     *
     * @param value The texture combine.
     */
    public void setTextureCombine(TextureCombine value) {
        textureCombine = value;
        needsUpdate = true;
    }

    @Override
    public String hashValue() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.hashValue());
        // Only MULTIPLY versus any other mode changes the defines, so one flag is enough.
        builder.append(textureCombine == TextureCombine.MULTIPLY ? "f" : "t");
        builder.append(texture != null ? "t" : "f");
        builder.append(tileRepeat ? "t" : "f");
        // The float count is padded to three digits, so 8 floats give "008".
        builder.append(StringUtils.padStart(tileOffsetScale != null ? tileOffsetScale.length : 0, 3, '0'));
        builder.append(environmentTexture != null ? "t" : "f");
        return builder.toString();
    }

    public boolean isTileRepeat() {
        return tileRepeat;
    }

    public void setTileRepeat(boolean tileRepeat) {
        this.tileRepeat = tileRepeat;
    }

    public float[] getTileOffsetScale() {
        return tileOffsetScale;
    }

    public void setTileOffsetScale(float[] offsetScaleValues) {
        // The array is stored as given, not copied.
        this.tileOffsetScale = offsetScaleValues;
    }

    @Override
    public Material clone() {
        return new MeshMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);
        if (!(source instanceof MeshMaterial))
            return this;
        MeshMaterial material = (MeshMaterial) source;
        // Textures are shared by reference; tileOffsetScale is cloned.
        texture = material.texture;
        textureCombine = material.textureCombine;
        environmentTexture = material.environmentTexture;
        reflectivity = material.reflectivity;
        tileRepeat = material.tileRepeat;
        tileOffsetScale = material.tileOffsetScale != null ? material.tileOffsetScale.clone() : null;
        return this;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new MeshMaterialUniforms(program);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mesh_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mesh_material_frag);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        // Texture defines
        if (texture != null) {
            // Combine-mode defines are added only for modes other than MULTIPLY.
            if (textureCombine != TextureCombine.MULTIPLY)
                TextureCombine.setDefines(defines);
            defines.put("USE_MAP");
            // Texture repeat
            if (tileRepeat) {
                defines.put("TILE_REPEAT");
            }
            // Four values (offset and scale) per tile
            if (tileOffsetScale != null) {
                // Integer division drops a partial tile, so 10 floats give 2 tiles.
                defines.put("TILE_OFFSET_SCALE_COUNT", tileOffsetScale.length / 4);
            }
        }
        // Defines the environment texture
        if (environmentTexture != null) {
            defines.put("USE_ENVIRONMENT_MAP");
        }
    }

    @Override
    public void onDestroy() {
        // Destroys both textures. Materials filled by copy() hold these same texture objects.
        if (texture != null)
            texture.onDestroy();
        if (environmentTexture != null)
            environmentTexture.onDestroy();
    }

    @Override
    public void onRender(GLRenderer renderer) {
        // Forwards the per-frame hook so textures can update themselves.
        if (this.texture != null) {
            this.texture.onRender(renderer);
        }
        if (this.environmentTexture != null) {
            this.environmentTexture.onRender(renderer);
        }
    }
}
