/*
 * Screen-space ambient occlusion as a post-processing pass. Each render first draws the scene's
 * depth with a mask material into a smaller, depth-only target. It then draws a full-screen quad
 * whose shader compares each pixel's linear depth with samples around it and outputs a grey
 * factor. Multiply blending darkens the frame by that factor. The setters only change fields that
 * the next render reads.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * Screen-space ambient occlusion: darkens creases and corners from the depth buffer.
 */
public class SSAOPass extends Pass {

    private final MaskMaterial depthMaterial = new MaskMaterial();
    /**
     * Worked sample: a centre depth of 10 and a sample depth of 9.5 give a difference of 0.05.
     * With minZ 0 the step is 1, and smoothstep(0.02, 0.1, 0.05) is about 0.316, so that sample
     * adds about 0.684 occlusion. With power 1 and every sample fully occluding, the colour is 0,
     * which multiply blending turns into black.
     */
    private final ShaderMaterial material = createQuadMaterial("SSAOMaterial",
            "uniform sampler2D depthMap;",
            "uniform vec2 texelSize;",
            "uniform float cameraNear;",
            "uniform float cameraFar;",
            "uniform float power;",
            "uniform float minZ;",
            "varying vec2 vUV;",
            DEPTH_AT,
            "void main() {",
            "float depth = depthAt(vUV);",
            "float occlusion = 0.0;",
            // Samples on a spiral up to 12 texels away; nearer depths occlude, unless much nearer.
            "for (int i = 0; i < SAMPLES; i++) {",
            "float angle = float(i) * 2.4;",
            "vec2 offset = vec2(cos(angle), sin(angle)) * sqrt((float(i) + 0.5) / float(SAMPLES)) * 12.0 * texelSize;",
            "float difference = (depth - depthAt(vUV + offset)) / depth;",
            "occlusion += step(minZ, difference) * (1.0 - smoothstep(0.02, 0.1, difference));",
            "}",
            "gl_FragColor = vec4(vec3(1.0 - power * occlusion / float(SAMPLES)), 1.0);",
            "}");
    /**
     * Depth-only offscreen target, created on the first render and replaced whenever the
     * downsampled size changes.
     */
    private RenderTarget target;
    /**
     * Each side of the viewport is divided by this, so 2 leaves a quarter of the pixels.
     */
    private int downsampleRatio = 2;
    private float power = 1f;
    private float minZ = 0f;

    /**
     * @param samples The number of depth samples per pixel.
     */
    public SSAOPass(int samples) {
        // SAMPLES is a define rather than a uniform because the shader's loop bound must be a
        // compile-time constant in GLSL ES 1.0.
        material.defines.put("SAMPLES", samples);
        // The quad outputs 1 where nothing is occluded, so multiplying leaves those pixels
        // unchanged.
        material.setBlending(Material.Blending.MULTIPLY);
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
        // Example: a 1080x1920 viewport with ratio 2 gives a 540x960 target. The max keeps a tiny
        // viewport from producing a zero-sized target.
        int width = Math.max(1, renderer.viewport.width / downsampleRatio);
        int height = Math.max(1, renderer.viewport.height / downsampleRatio);
        // No colour buffer, but a depth texture, since the shader samples only depth.
        target = resize(target, width, height, false, true);
        drawScene(renderer, depthMaterial, target);
        Camera camera = renderer.getCamera();
        material.addUniform("depthMap", Uniform.Type.t, target.getDepthTexture());
        // Texel size of the downsampled target, so the 12-texel sampling radius is measured in its
        // pixels.
        material.addUniform("texelSize", Uniform.Type.v2, new Vector2(1f / width, 1f / height));
        // DEPTH_AT linearises depth with the current camera's near and far planes, so they are set
        // on every render.
        material.addUniform("cameraNear", Uniform.Type.f, camera.getNear());
        material.addUniform("cameraFar", Uniform.Type.f, camera.getFar());
        material.addUniform("power", Uniform.Type.f, power);
        material.addUniform("minZ", Uniform.Type.f, minZ);
        // The quad is drawn over the frame on the write buffer, or on the screen when that is
        // null.
        drawQuad(renderer, material, writeBuffer);
    }

    @Override
    public void onDestroy() {
        if (target != null) target.onDestroy();
        // Null makes the next render create a fresh target through resize.
        target = null;
    }
}
