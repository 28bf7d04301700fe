/*
 * Uploads the texture, size and screen scale that point sprites need, after the base material
 * uniforms.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;

/**
 * Assigns the uniforms of a PointsMaterial: its texture, its point size and the scale from sizes
 * in world units to pixels.
 */
public class PointsMaterialUniforms extends MaterialUniforms {

    private final int mapId;
    private final int pointSizeId;
    private final int pointScaleId;

    public PointsMaterialUniforms(int program) {
        super(program);
        this.mapId = GLES20.glGetUniformLocation(program, "map");
        this.pointSizeId = GLES20.glGetUniformLocation(program, "pointSize");
        this.pointScaleId = GLES20.glGetUniformLocation(program, "pointScale");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);
        PointsMaterial pointsMaterial = (PointsMaterial) material;
        // The texture is bound only when the material has one and the program declares map.
        if (pointsMaterial.getTexture() != null && mapId != -1) {
            GLTextures.bindTexture(pointsMaterial.getTexture(), renderer.textures.setTextureUnit(mapId, "map"));
        }
        // Both floats are sent even when the program lacks them, and GL ignores location -1. The
        // scale uses the active render target's height when a target is set, otherwise the
        // viewport's; for example, a viewport 1080 pixels high gives 540.
        GLES20.glUniform1f(pointSizeId, pointsMaterial.getSize());
        // Half the height of the target drawn into.
        GLES20.glUniform1f(pointScaleId, (renderer.currentRenderTarget != null
                ? renderer.currentRenderTarget.getHeight() : renderer.viewport.height) * 0.5f);
    }
}
