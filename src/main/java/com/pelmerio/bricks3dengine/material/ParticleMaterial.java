/*
 * Points material for particle systems that keeps per-particle acceleration, velocity, color and
 * parameter buffers alongside the inherited sizes buffer. The constructor fixes instancing for the
 * material's lifetime, marks every buffer dynamic and, when instanced, gives each buffer a divisor
 * of 1. The setters copy data in and flag the buffer as changed. Shader compilation adds
 * SPRITE_COUNT and, when instanced, INSTANCED, and onDestroy clears the buffers and destroys any
 * sprite textures.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.ParticleMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.ParticleMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.Texture;

public class ParticleMaterial extends PointsMaterial {

    public final FloatArrayBuffer acceleration = new FloatArrayBuffer(3);
    public final FloatArrayBuffer velocity = new FloatArrayBuffer(4);
    public final FloatArrayBuffer colors = new FloatArrayBuffer(4);
    public final FloatArrayBuffer parameters = new FloatArrayBuffer(4);
    public final Vector3 externalForces = new Vector3();
    /**
     * Holds one texture slot per ParticleSystem.Sprite value; onCompileShader takes SPRITE_COUNT
     * from the same enum length, so the array size and the shader constant always match.
     */
    public final Texture[] textures = new Texture[ParticleSystem.Sprite.values().length];
    /**
     * This field is final, so the INSTANCED define cannot change after construction.
     */
    private final boolean instanced;

    public ParticleMaterial(boolean instanced) {
        // Sizes widen from the base class's one float per point to four floats per particle.
        this.sizes.setItemSize(4);
        this.sizes.setDynamic(true);
        this.colors.setDynamic(true);
        this.parameters.setDynamic(true);
        this.velocity.setDynamic(true);
        this.acceleration.setDynamic(true);
        this.instanced = instanced;
        // A divisor of 1, in the usual GL instancing sense, steps each buffer once per instance
        // rather than once per vertex.
        if (instanced) {
            this.sizes.setDivisor(1);
            this.colors.setDivisor(1);
            this.parameters.setDivisor(1);
            this.velocity.setDivisor(1);
            this.acceleration.setDivisor(1);
        }
    }

    public ParticleMaterial() {
        this(false);
    }

    public void setAcceleration(float[] arr) {
        acceleration.put(arr);
        acceleration.setNeedsUpdate(true);
    }

    public void setVelocity(float[] arr) {
        velocity.put(arr);
        velocity.setNeedsUpdate(true);
    }

    @Override
    public void setColors(float[] arr) {
        colors.put(arr);
        colors.setNeedsUpdate(true);
    }

    public void setParameters(float[] arr) {
        parameters.put(arr);
        parameters.setNeedsUpdate(true);
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new ParticleMaterialUniforms(program);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        return new ParticleMaterialAttributes(program);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.particle_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.particle_material_frag);
    }

    public boolean isInstanced() {
        return instanced;
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        defines.put("SPRITE_COUNT", ParticleSystem.Sprite.values().length);
        if (instanced) {
            defines.put("INSTANCED");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.acceleration.clear();
        this.velocity.clear();
        this.colors.clear();
        this.parameters.clear();
        for (int i = 0; i < this.textures.length; i++) {
            if (this.textures[i] != null) {
                this.textures[i].onDestroy();
                // Nulling the slot keeps a second onDestroy from destroying the same texture
                // again.
                this.textures[i] = null;
            }
        }
    }

}
