/*
 * Adds the per-particle vertex streams of a ParticleMaterial to the points attributes. Locations
 * are read once per program. assign first lets the points class bind the geometry and sizes, then
 * hands the velocity, acceleration, colour and parameter buffers to the renderer.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Binds the per-particle buffers of a ParticleMaterial.
 */
public class ParticleMaterialAttributes extends PointsMaterialAttributes {

    private final int velocityId;
    private final int accelerationId;
    private final int colorId;
    private final int parametersId;

    public ParticleMaterialAttributes(int program) {
        super(program);
        this.velocityId = GLES20.glGetAttribLocation(program, "velocity");
        this.accelerationId = GLES20.glGetAttribLocation(program, "acceleration");
        // The shader input is named particleColor and is fed from the material's colors buffer.
        this.colorId = GLES20.glGetAttribLocation(program, "particleColor");
        this.parametersId = GLES20.glGetAttribLocation(program, "parameters");
    }

    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        super.assign(renderer, geometry, material);
        ParticleMaterial particleMaterial = (ParticleMaterial) material;
        // A location of -1 is passed through unchanged; bindVertexAttribute decides how to handle
        // it.
        renderer.bindVertexAttribute(velocityId, particleMaterial.velocity);
        renderer.bindVertexAttribute(accelerationId, particleMaterial.acceleration);
        renderer.bindVertexAttribute(colorId, particleMaterial.colors);
        renderer.bindVertexAttribute(parametersId, particleMaterial.parameters);
    }
}
