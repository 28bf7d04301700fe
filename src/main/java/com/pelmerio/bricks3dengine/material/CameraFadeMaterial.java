package com.pelmerio.bricks3dengine.material;

import android.content.Context;

/**
 * A textured material that fades out with the distance from the camera, reaching full
 * transparency at maxDistance.
 */
public class CameraFadeMaterial extends MeshMaterial {

    private float maxDistance = 1000f;

    public float getMaxDistance() {
        return maxDistance;
    }

    public CameraFadeMaterial setMaxDistance(float value) {
        maxDistance = value;
        return this;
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
