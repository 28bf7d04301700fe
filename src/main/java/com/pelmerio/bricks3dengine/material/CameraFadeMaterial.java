/*
 * A mesh material with its own fade shaders and one extra uniform, maxDistance, which is sent
 * after the mesh uniforms.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshMaterialUniforms;

/**
 * A textured material that fades out with the distance from the camera, reaching full
 * transparency at maxDistance.
 */
public class CameraFadeMaterial extends MeshMaterial {

    private float maxDistance = 1000f;

    public float getMaxDistance() {
        return maxDistance;
    }

    /**
     * This value is only a uniform, so changing it needs no shader recompile; it is sent on the
     * next assign.
     */
    public CameraFadeMaterial setMaxDistance(float value) {
        maxDistance = value;
        return this;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new MeshMaterialUniforms(program) {
            // Looked up once, when the program's uniforms object is created, not on every draw.
            private final int maxDistanceId = GLES20.glGetUniformLocation(program, "maxDistance");

            @Override
            public void assign(GLRenderer renderer, Object3D object, Material material) {
                // The base mesh uniforms are set first, then the fade distance; the cast expects a
                // CameraFadeMaterial.
                super.assign(renderer, object, material);
                GLES20.glUniform1f(maxDistanceId, ((CameraFadeMaterial) material).maxDistance);
            }
        };
    }

    @Override
    public String getVertexShader(Context context) {
        // The shader source is read from a raw resource each time it is requested.
        return FileUtils.readTextFile(context, R.raw.camera_fade_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.camera_fade_material_frag);
    }
}
