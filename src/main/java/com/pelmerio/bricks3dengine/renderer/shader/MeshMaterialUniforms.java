package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;

/**
 * Assigns the uniforms of a MeshMaterial: its texture, tiles and environment map.
 */
public class MeshMaterialUniforms extends MaterialUniforms {

    private final int mapId;
    private final int tileOffsetScaleId;
    private final int environmentMapId;
    private final int reflectivityId;

    public MeshMaterialUniforms(int program) {
        super(program);
        this.mapId = GLES20.glGetUniformLocation(program, "map");
        this.tileOffsetScaleId = GLES20.glGetUniformLocation(program, "tileOffsetScale");
        this.environmentMapId = GLES20.glGetUniformLocation(program, "environmentMap");
        this.reflectivityId = GLES20.glGetUniformLocation(program, "reflectivity");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        MeshMaterial meshMaterial = (MeshMaterial) material;
        if (meshMaterial.getTexture() != null && mapId != -1) {
            int unit = renderer.textures.setTextureUnit(mapId, "map");
            GLTextures.bindTexture(meshMaterial.getTexture(), unit);
            float[] tileOffsetScale = meshMaterial.getTileOffsetScale();
            if (tileOffsetScale != null && tileOffsetScaleId != -1) {
                GLES20.glUniform4fv(tileOffsetScaleId, tileOffsetScale.length / 4, tileOffsetScale, 0);
            }
        }
        if (meshMaterial.getEnvironmentTexture() != null && environmentMapId != -1) {
            int unit = renderer.textures.setTextureUnit(environmentMapId, "environmentMap");
            GLTextures.bindTexture(meshMaterial.getEnvironmentTexture(), unit);
            GLES20.glUniform1f(reflectivityId, meshMaterial.getReflectivity());
        }
    }
}
