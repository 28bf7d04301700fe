/*
 * Configures the starfield shader pair from raw resources and adds nebula uniforms to the shared
 * sky setters; each setter passes its value to addUniform and returns this for chaining.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * A night sky drawn on a sphere around the camera: a colour gradient with stars and an optional
 * two-coloured nebula.
 */
public class StarfieldMaterial extends SkySphereMaterial<StarfieldMaterial> {

    public StarfieldMaterial(Context context) {
        super("StarfieldMaterial", R.raw.starfield_material_vert, R.raw.starfield_material_frag);
    }

    public StarfieldMaterial setNebulaVisible(boolean value) {
        addUniform("nebulaVisible", Uniform.Type.i, value);
        return this;
    }

    /**
     * Both colours go through one call with the c tag, as nebulaColor1 and nebulaColor2 in that
     * order.
     */
    public StarfieldMaterial setNebulaColors(int color1, int color2) {
        addUniform("nebulaColor1", Uniform.Type.c, color1);
        addUniform("nebulaColor2", Uniform.Type.c, color2);
        return this;
    }
}
