package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.renderer.shader.MaskMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;

/**
 * Draws only the shape of objects (their depth), as the light sees them for a shadow map.
 */
public class MaskMaterial extends Material {

    @Override
    public MaterialAttributes getMaterialAttributes(int slot) {
        return new MaskMaterialAttributes(slot);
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
