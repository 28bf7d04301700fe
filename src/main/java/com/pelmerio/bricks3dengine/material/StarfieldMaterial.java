package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * A night sky drawn on a sphere around the camera: a colour gradient with stars and an optional
 * two-coloured nebula.
 */
public class StarfieldMaterial extends ShaderMaterial {

    /**
     * The shaders are read from the resources of the context given to the renderer.
     */
    public StarfieldMaterial(Context context) {
        super("StarfieldMaterial");
    }

    public StarfieldMaterial setStarDistance(float value) {
        addUniform("starDistance", Uniform.Type.f, value);
        return this;
    }

    public StarfieldMaterial setNebulaVisible(boolean value) {
        addUniform("nebulaVisible", Uniform.Type.i, value);
        return this;
    }

    public StarfieldMaterial setNebulaColors(int color1, int color2) {
        addUniform("nebulaColor1", Uniform.Type.c, color1);
        addUniform("nebulaColor2", Uniform.Type.c, color2);
        return this;
    }

    /**
     * Sets the gradient: colours from bottom to top at their stops (0..1).
     */
    public StarfieldMaterial setColors(int[] colors, float[] stops) {
        setColors(colors);
        addUniform("colorStops", Uniform.Type.fv1, stops);
        return this;
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.starfield_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.starfield_material_frag);
    }
}
