package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.renderer.shader.InstancedMeshMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;

/**
 * The material of an InstancedMesh. Each instance has its own colour, or its own tile of the
 * texture when there is one.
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
        colors.setDivisor(1);
        tileOffsets.setDivisor(1);
        colors.setDynamic(true);
        tileOffsets.setDynamic(true);
    }

    public Shading getShading() {
        return shading;
    }

    public InstancedMeshMaterial setShading(Shading value) {
        needsUpdate |= value != shading;
        shading = value;
        return this;
    }

    public int getSpecularColor() {
        return specularColor;
    }

    public InstancedMeshMaterial setSpecularColor(int value) {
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
    public MaterialAttributes getMaterialAttributes(int slot) {
        return new InstancedMeshMaterialAttributes(slot);
    }

    @Override
    public String getVertexShader(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public String getFragmentShader(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }
}
