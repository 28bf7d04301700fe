/*
 * Configures the sky shader pair named by the R.raw vertex and fragment ids passed up to
 * SkySphereMaterial. Each setter hands one value to addUniform under a fixed name with its
 * Uniform.Type tag and returns this, so calls chain freely with the inherited setStarDistance and
 * setColors.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * A sky drawn on a sphere around the camera: a vertical colour gradient with a sun, clouds and,
 * in night mode, stars.
 */
public class SkyMaterial extends SkySphereMaterial<SkyMaterial> {

    public SkyMaterial(Context context) {
        super("SkyMaterial", R.raw.sky_material_vert, R.raw.sky_material_frag);
    }

    public SkyMaterial setCloudScale(float value) {
        addUniform("cloudScale", Uniform.Type.f, value);
        return this;
    }

    public SkyMaterial setNightMode(boolean value) {
        addUniform("nightMode", Uniform.Type.i, value);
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
}
