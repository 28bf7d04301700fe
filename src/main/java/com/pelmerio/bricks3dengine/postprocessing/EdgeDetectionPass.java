/*
 * Two-stage pass. The scene is first drawn with a NormalMaterial into a private target that also
 * keeps depth. A screen quad then compares each pixel's normal and depth with its four neighbours
 * and writes the line colour onto writeBuffer wherever either changes sharply. The target follows
 * the viewport size on each render and is freed in onDestroy.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.NormalMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * Draws lines of a colour along the edges found in the depth and normal buffers. A line width
 * below 1 draws one-pixel lines that much fainter.
 */
public class EdgeDetectionPass extends Pass {

    private final NormalMaterial normalMaterial = new NormalMaterial();
    /**
     * A normal edge is a summed distance above 0.5 to the four neighbours. A depth edge is the
     * discrete Laplacian of depth divided by the centre depth, above 0.05, so the threshold is
     * relative to distance.
     */
    private final ShaderMaterial material = createQuadMaterial("EdgeDetectionMaterial",
            "uniform sampler2D normalMap;",
            "uniform sampler2D depthMap;",
            "uniform vec2 texelSize;",
            "uniform float cameraNear;",
            "uniform float cameraFar;",
            "uniform vec3 color;",
            "uniform float opacity;",
            "varying vec2 vUV;",
            DEPTH_AT,
            "void main() {",
            "vec2 dx = vec2(texelSize.x, 0.0);",
            "vec2 dy = vec2(0.0, texelSize.y);",
            "vec4 n = texture2D(normalMap, vUV);",
            "float normalEdge = distance(n, texture2D(normalMap, vUV + dx)) + distance(n, texture2D(normalMap, vUV - dx))",
            " + distance(n, texture2D(normalMap, vUV + dy)) + distance(n, texture2D(normalMap, vUV - dy));",
            "float d = depthAt(vUV);",
            "float depthEdge = abs(depthAt(vUV + dx) + depthAt(vUV - dx) + depthAt(vUV + dy) + depthAt(vUV - dy) - 4.0 * d) / d;",
            "gl_FragColor = vec4(color, max(step(0.5, normalEdge), step(0.05, depthEdge)) * opacity);",
            "}");
    private RenderTarget target;
    private int color = 0x000000;
    private float lineWidth = 1f;

    public EdgeDetectionPass setColor(int value) {
        color = value;
        return this;
    }

    public EdgeDetectionPass setLineWidth(float value) {
        lineWidth = value;
        return this;
    }

    @Override
    public void render(GLRenderer renderer, RenderTarget readBuffer, RenderTarget writeBuffer) {
        int width = renderer.viewport.width, height = renderer.viewport.height;
        // Kept in a field so it lasts between frames; its depth texture feeds depthMap below.
        target = resize(target, width, height, true, true);
        drawScene(renderer, normalMaterial, target);
        Camera camera = renderer.getCamera();
        // Uniforms are set on every frame because resize may hand back a different target.
        material.addUniform("normalMap", Uniform.Type.t, target);
        material.addUniform("depthMap", Uniform.Type.t, target.getDepthTexture());
        // Widths above 1 widen the neighbour step: lineWidth 3 on a 1080-pixel-wide view samples
        // 3/1080 away.
        material.addUniform("texelSize", Uniform.Type.v2, new Vector2(Math.max(lineWidth, 1) / width, Math.max(lineWidth, 1) / height));
        material.addUniform("cameraNear", Uniform.Type.f, camera.getNear());
        material.addUniform("cameraFar", Uniform.Type.f, camera.getFar());
        material.setColor(color);
        // Widths below 1 keep a one-pixel step and scale opacity instead, so 0.5 draws half-opaque
        // lines.
        material.setOpacity(Math.min(lineWidth, 1));
        drawQuad(renderer, material, writeBuffer);
    }

    @Override
    public void onDestroy() {
        if (target != null) target.onDestroy();
        target = null;
    }
}
