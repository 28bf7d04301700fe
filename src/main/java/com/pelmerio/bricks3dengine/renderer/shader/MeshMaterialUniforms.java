/*
 * Adds the texture, tiling and environment-map inputs of a MeshMaterial to the base material
 * uniforms. Locations are looked up once per program in the constructor. assign runs the base
 * assignment first, then binds each texture to a unit obtained from the renderer's textures and
 * uploads that texture's parameters. Each texture branch runs only when the material has the
 * texture and the program declares the sampler.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Assigns the uniforms of a MeshMaterial: its texture (with the texture's offset and scale and
 * the combine mode), tiles and environment map.
 */
public class MeshMaterialUniforms extends MaterialUniforms {

    /**
     * Each location is -1 when the program lacks that uniform.
     */
    private final int mapId;
    private final int mapOffsetScaleId;
    private final int textureCombineId;
    private final int tileOffsetScaleId;
    private final int environmentMapId;
    private final int reflectivityId;

    public MeshMaterialUniforms(int program) {
        super(program);
        this.mapId = GLES20.glGetUniformLocation(program, "map");
        this.mapOffsetScaleId = GLES20.glGetUniformLocation(program, "mapOffsetScale");
        this.textureCombineId = GLES20.glGetUniformLocation(program, "textureCombine");
        this.tileOffsetScaleId = GLES20.glGetUniformLocation(program, "tileOffsetScale");
        this.environmentMapId = GLES20.glGetUniformLocation(program, "environmentMap");
        this.reflectivityId = GLES20.glGetUniformLocation(program, "reflectivity");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        // The cast assumes the program was built for a MeshMaterial; any other material type
        // throws ClassCastException.
        MeshMaterial meshMaterial = (MeshMaterial) material;
        Texture texture = meshMaterial.getTexture();
        if (texture != null && mapId != -1) {
            int unit = renderer.textures.setTextureUnit(mapId, "map");
            GLTextures.bindTexture(texture, unit);
            // Packs the offset into xy and the scale into zw of a single vec4.
            GLES20.glUniform4f(mapOffsetScaleId, texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
            // The combine mode is sent as its enum ordinal, so the shader's numbering follows the
            // declaration order of the enum.
            GLES20.glUniform1i(textureCombineId, meshMaterial.getTextureCombine().ordinal());
            float[] tileOffsetScale = meshMaterial.getTileOffsetScale();
            if (tileOffsetScale != null && tileOffsetScaleId != -1) {
                // The array is uploaded as vec4s. For example, 8 floats upload 2 vec4 entries, and
                // the integer division leaves out any 1 to 3 trailing floats.
                GLES20.glUniform4fv(tileOffsetScaleId, tileOffsetScale.length / 4, tileOffsetScale, 0);
            }
        }
        if (meshMaterial.getEnvironmentTexture() != null && environmentMapId != -1) {
            int unit = renderer.textures.setTextureUnit(environmentMapId, "environmentMap");
            GLTextures.bindTexture(meshMaterial.getEnvironmentTexture(), unit);
            // Reflectivity is set only when there is an environment map; otherwise the program
            // keeps whatever value it last held.
            GLES20.glUniform1f(reflectivityId, meshMaterial.getReflectivity());
        }
    }
}
