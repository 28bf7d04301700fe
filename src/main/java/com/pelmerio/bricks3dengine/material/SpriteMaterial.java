/*
 * Transparent, double-sided material for sprites with an optional texture, a rotation value and a
 * TextureCombine mode. Texture-dependent defines are added only when a texture is set: USE_MAP in
 * every such case, plus the combine defines when the mode is not MULTIPLY. USE_DIRECTION follows
 * the _useDirection flag. hashValue records the non-MULTIPLY mode and the direction flag, and
 * onRender passes the render call on to the texture.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.SpriteMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.SpriteMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

public class SpriteMaterial extends Material {

    private Texture texture;
    private float rotation;
    private TextureCombine textureCombine = TextureCombine.MULTIPLY;

    /**
     * Public flag that adds USE_DIRECTION; hashValue and onCompileShader both read it, but
     * changing it does not set needsUpdate.
     */
    public boolean _useDirection = false;

    public SpriteMaterial(Texture texture) {
        this.texture = texture;
        // With no culling, a sprite shows from either side.
        this.faceCulling = FaceCulling.NONE;
        setTransparent(true);
    }

    public SpriteMaterial() {
        this(null);
    }

    public TextureCombine getTextureCombine() {
        return textureCombine;
    }

    public void setTextureCombine(TextureCombine textureCombine) {
        this.textureCombine = textureCombine;
        this.needsUpdate = true;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
        this.needsUpdate = true;
    }

    @Override
    public String hashValue() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.hashValue());
        // Encodes only whether the mode differs from MULTIPLY, which matches onCompileShader,
        // where combine defines are added only in that case.
        buffer.append(textureCombine != TextureCombine.MULTIPLY ? "t" : "f");
        buffer.append(_useDirection ? "t" : "f");
        return buffer.toString();
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new SpriteMaterialUniforms(program);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        return new SpriteMaterialAttributes(program);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.sprite_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.sprite_material_frag);
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * The value is only stored; no define depends on it, so needsUpdate is not set.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (texture != null) {
            if (textureCombine != TextureCombine.MULTIPLY) {
                TextureCombine.setDefines(defines);
            }
            defines.put("USE_MAP");
        }
        if (_useDirection) {
            defines.put("USE_DIRECTION");
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the texture but keeps the reference.
        if (texture != null) {
            texture.onDestroy();
        }
    }

    @Override
    public void onRender(GLRenderer renderer) {
        if (texture != null) {
            texture.onRender(renderer);
        }
    }

}
