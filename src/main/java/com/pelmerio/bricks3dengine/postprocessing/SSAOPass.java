package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;

/**
 * Screen-space ambient occlusion: darkens creases and corners from the depth buffer.
 */
public class SSAOPass extends Pass {

    private final int samples;
    private int downsampleRatio = 2;
    private float power = 1f;
    private float minZ = 0f;

    /**
     * @param samples The number of depth samples per pixel.
     */
    public SSAOPass(int samples) {
        this.samples = samples;
    }

    public SSAOPass setDownsampleRatio(int value) {
        downsampleRatio = value;
        return this;
    }

    public SSAOPass setPower(float value) {
        power = value;
        return this;
    }

    /**
     * Depth differences below this value cause no occlusion.
     */
    public SSAOPass setMinZ(float value) {
        minZ = value;
        return this;
    }

    @Override
    public void render(GLRenderer renderer, RenderTarget readBuffer, RenderTarget writeBuffer) {
        throw new UnsupportedOperationException("not written yet");
    }
}
