/*
 * Keeps the raw resource ids of a vertex and fragment shader for a sky material and reads their
 * text only when the renderer asks for it with a Context. The self type T lets the shared setters
 * return the concrete subclass, so SkyMaterial and StarfieldMaterial can chain their own setters
 * after setStarDistance or setColors without a cast.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * What SkyMaterial and StarfieldMaterial share: a sky on a sphere around the camera with a colour
 * gradient and stars. Its shaders are read from the resources of the context given to the renderer.
 */
public abstract class SkySphereMaterial<T extends SkySphereMaterial<T>> extends ShaderMaterial {
    /**
     * Resource ids from the subclass constructor; they stay fixed for the life of the material.
     */
    private final int vertexShaderId;
    private final int fragmentShaderId;

    protected SkySphereMaterial(String name, int vertexShaderId, int fragmentShaderId) {
        super(name);
        this.vertexShaderId = vertexShaderId;
        this.fragmentShaderId = fragmentShaderId;
    }

    /**
     * The unchecked cast holds because each subclass names itself as T, as in
     * SkySphereMaterial<SkyMaterial>.
     */
    @SuppressWarnings("unchecked")
    public T setStarDistance(float value) {
        addUniform("starDistance", Uniform.Type.f, value);
        return (T) this;
    }

    /**
     * Sets the gradient: colours from bottom to top at their stops (0..1).
     */
    @SuppressWarnings("unchecked")
    public T setColors(int[] colors, float[] stops) {
        setColors(colors);
        addUniform("colorStops", Uniform.Type.fv1, stops);
        return (T) this;
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, vertexShaderId);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, fragmentShaderId);
    }
}
