/*
 * Adds an external-force vector and one sampler per sprite kind to the points uniforms of a
 * particle program. The constructor finds one location per ParticleSystem.Sprite value, and assign
 * binds each texture the material holds for that value.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;

/**
 * Assigns the uniforms of a ParticleMaterial: the external forces and one texture per sprite.
 */
public class ParticleMaterialUniforms extends PointsMaterialUniforms {

    private final int externalForcesId;
    private final int[] textureIds;

    public ParticleMaterialUniforms(int program) {
        super(program);
        this.externalForcesId = GLES20.glGetUniformLocation(program, "externalForces");
        // The array is sized by the Sprite enum, so element i of the shader's textures[] matches
        // sprite value i. material.textures is read with the same index.
        this.textureIds = new int[ParticleSystem.Sprite.values().length];
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = GLES20.glGetUniformLocation(program, "textures[" + i + "]");
        }
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);
        ParticleMaterial particleMaterial = (ParticleMaterial) material;
        // Always uploaded; when the program lacks externalForces, the location is -1 and GL
        // ignores the upload.
        GLES20.glUniform3f(externalForcesId, particleMaterial.externalForces.x, particleMaterial.externalForces.y,
                particleMaterial.externalForces.z);
        for (int i = 0; i < textureIds.length; i++) {
            if (particleMaterial.textures[i] != null && textureIds[i] != -1) {
                // Texture slots that are null, and array elements the shader does not use, are
                // skipped. Each element is bound using its own location and the shared name
                // textures.
                GLTextures.bindTexture(particleMaterial.textures[i], renderer.textures.setTextureUnit(textureIds[i], "textures"));
            }
        }
    }
}
