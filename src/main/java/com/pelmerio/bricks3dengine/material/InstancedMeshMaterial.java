/*
 * A mesh material for instanced drawing: per-instance colour and tile-offset buffers feed the
 * attributes, specular colour and shininess feed uniforms, and the shading mode picks one of three
 * shader pairs. It always compiles with INSTANCED, and the shading mode is part of its hash, so
 * each mode gets its own program.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.InstancedMeshMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshMaterialUniforms;

/**
 * The material of an InstancedMesh. Each instance has its own colour, or its own tile of the
 * texture when there is one. It is shaded as the Lambert, Gouraud or Phong material.
 */
public class InstancedMeshMaterial extends MeshMaterial {

    /**
     * One rgb colour per instance.
     */
    public final FloatArrayBuffer colors = new FloatArrayBuffer(3);
    /**
     * One uv offset per instance, into the texture's tiles.
     */
    public final FloatArrayBuffer tileOffsets = new FloatArrayBuffer(2);
    private Shading shading = Shading.LAMBERT;
    private int specularColor = 0x808080;
    private float shininess = 30f;

    public InstancedMeshMaterial() {
        // A divisor of 1 makes each buffer advance once per instance rather than once per vertex,
        // as in OpenGL instancing.
        colors.setDivisor(1);
        tileOffsets.setDivisor(1);
        colors.setDynamic(true);
        tileOffsets.setDynamic(true);
    }

    public Shading getShading() {
        return shading;
    }

    public InstancedMeshMaterial setShading(Shading value) {
        // A new shading mode means different shader files, so a recompile is flagged only when the
        // value actually changes.
        needsUpdate |= value != shading;
        shading = value;
        return this;
    }

    public int getSpecularColor() {
        return specularColor;
    }

    public InstancedMeshMaterial setSpecularColor(int value) {
        // Specular colour and shininess are plain uniforms and need no recompile.
        specularColor = value;
        return this;
    }

    public float getShininess() {
        return shininess;
    }

    public InstancedMeshMaterial setShininess(float value) {
        shininess = value;
        return this;
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        // Attributes are bound by InstancedMeshMaterialAttributes rather than by the mesh default.
        return new InstancedMeshMaterialAttributes(program);
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new MeshMaterialUniforms(program) {
            private final int specularColorId = GLES20.glGetUniformLocation(program, "specularColor");
            private final int shininessId = GLES20.glGetUniformLocation(program, "shininess");

            @Override
            public void assign(GLRenderer renderer, Object3D object, Material material) {
                super.assign(renderer, object, material);
                InstancedMeshMaterial instancedMaterial = (InstancedMeshMaterial) material;
                // Sent after the base mesh uniforms; the cast expects an InstancedMeshMaterial.
                ColorUtils.glUniformColor(specularColorId, instancedMaterial.specularColor);
                GLES20.glUniform1f(shininessId, instancedMaterial.shininess);
            }
        };
    }

    @Override
    public String hashValue() {
        // The ordinal separates programs by shading, so a material that switches modes compiles a
        // new one.
        return super.hashValue() + shading.ordinal();
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        // INSTANCED is added whatever the texture or shading.
        defines.put("INSTANCED");
    }

    @Override
    public String getVertexShader(Context context) {
        // Phong and Gouraud have their own files; any other value, Lambert included, uses the
        // Lambert shaders.
        return FileUtils.readTextFile(context, shading == Shading.PHONG ? R.raw.mesh_phong_material_vert
                : shading == Shading.GOURAUD ? R.raw.mesh_gouraud_material_vert : R.raw.mesh_lambert_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        // This has to pick the same mode as the vertex shader, so that the pair matches.
        return FileUtils.readTextFile(context, shading == Shading.PHONG ? R.raw.mesh_phong_material_frag
                : shading == Shading.GOURAUD ? R.raw.mesh_gouraud_material_frag : R.raw.mesh_lambert_material_frag);
    }
}
