package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * A sky drawn on a sphere around the camera: a vertical colour gradient with a sun, clouds and,
 * in night mode, stars.
 */
public class SkyMaterial extends ShaderMaterial {

    /**
     * The shaders are read from the resources of the context given to the renderer.
     */
    public SkyMaterial(Context context) {
        super("SkyMaterial");
    }

    public SkyMaterial setCloudScale(float value) {
        addUniform("cloudScale", Uniform.Type.f, value);
        return this;
    }

    public SkyMaterial setNightMode(boolean value) {
        addUniform("nightMode", Uniform.Type.i, value);
        return this;
    }

    public SkyMaterial setStarDistance(float value) {
        addUniform("starDistance", Uniform.Type.f, value);
        return this;
    }

    public SkyMaterial setSunScale(float value) {
        addUniform("sunScale", Uniform.Type.f, value);
        return this;
    }

    public SkyMaterial setSunPosition(Vector3 value) {
        addUniform("sunPosition", Uniform.Type.v3, value);
        return this;
    }

    /**
     * Sets the gradient: colours from bottom to top at their stops (0..1).
     */
    public SkyMaterial setColors(int[] colors, float[] stops) {
        setColors(colors);
        addUniform("colorStops", Uniform.Type.fv1, stops);
        return this;
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.sky_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.sky_material_frag);
    }
}
