/*
 * Base for full-screen post-processing steps. A subclass's render usually draws the scene with a
 * replacement material into an offscreen target via drawScene, with the target sized by resize. It
 * then covers the frame with a quad whose shader reads that target, via drawQuad. Each pass owns
 * its quad and camera, and neither ever moves. createQuadMaterial and DEPTH_AT hold the shader
 * setup the passes share, and drawScene borrows the renderer's scene, camera and clear colour for
 * one draw and then restores the renderer's colour.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DepthTexture;

/**
 * A post-processing step run after the scene is drawn.
 */
public abstract class Pass {

    /**
     * The quad's camera spans -1..1 on x and y and 0..1 in depth; drawQuad always draws the quad
     * through it.
     */
    private final Quad quad = new Quad();
    private final OrthographicCamera quadCamera = new OrthographicCamera(-1, 1, 1, -1, 0, 1);

    protected Pass() {
        // Neither the quad nor its camera ever moves, so their matrices are set once here and
        // drawObject reads them as they stand.
        quad.updateMatrix();
        quadCamera.updateMatrix();
    }

    /**
     * Draws this pass over the frame: into the write buffer, or onto the screen when the write
     * buffer is null. The read buffer holds the frame when it is not where the pass draws; null
     * means the frame is already there.
     */
    public abstract void render(GLRenderer renderer, RenderTarget readBuffer, RenderTarget writeBuffer);

    /**
     * Frees the GL resources of this pass.
     */
    public void onDestroy() {
    }

    /**
     * Draws the material over the whole target, or the screen when it is null.
     */
    protected void drawQuad(GLRenderer renderer, ShaderMaterial material, RenderTarget target) {
        // Binding sets the viewport to the target's size, or to the screen's when it is null.
        // Passing a null material to drawObject keeps the quad's own, which is the one set on the
        // next line.
        renderer.setRenderTarget(target);
        quad.setMaterial(material);
        renderer.drawObject(quad, quadCamera, null);
    }

    /**
     * Draws the renderer's scene through its camera into the target, with the material in place
     * of the objects' own and without background, on a transparent black clear colour.
     */
    protected static void drawScene(GLRenderer renderer, Material material, RenderTarget target) {
        Scene scene = renderer.getScene();
        // Kept so it can be restored after the draw. The target is cleared to 0, so areas with no
        // object stay transparent black.
        int clearColor = renderer.getClearColor();
        renderer.setBackgroundEnabled(false).setClearColor(0);
        // While an override is set, drawFrame draws every object with it and leaves out lines,
        // sprites and points.
        scene.setOverrideMaterial(material);
        // When the target is not null, drawFrame also skips the shadow map.
        renderer.drawFrame(scene, renderer.getCamera(), target);
        // Cleared again so the next on-screen frame uses the objects' own materials.
        scene.setOverrideMaterial(null);
        renderer.setClearColor(clearColor).setBackgroundEnabled(true);
    }

    /**
     * Returns the target when it has this size, else a new one in its place, with a colour
     * buffer or not and a depth texture or a depth buffer.
     */
    protected static RenderTarget resize(RenderTarget target, int width, int height, boolean colorBuffer, boolean depthTexture) {
        // Example: a 540x960 target asked for 540x960 is returned as it is; asked for 541x960, it
        // is destroyed and replaced. Callers must therefore keep the returned reference.
        if (target != null && target.getWidth() == width && target.getHeight() == height) return target;
        if (target != null) target.onDestroy();
        target = new RenderTarget(width, height).setUseColorBuffer(colorBuffer);
        return depthTexture ? target.setDepthTexture(new DepthTexture(width, height)) : target;
    }

    /**
     * A material drawn over the frame, blended, with high precision for depth reads.
     */
    protected static ShaderMaterial createQuadMaterial(String name, String... fragmentShader) {
        ShaderMaterial material = new ShaderMaterial(name);
        material.setFragmentShader(fragmentShader);
        material.setPrecision(Material.Precision.HIGHP);
        // With no depth test or write, the quad covers every pixel whatever lies in the depth
        // buffer, and it leaves that buffer unchanged for later draws.
        material.setDepthTest(false);
        material.setDepthWrite(false);
        // Transparent makes renderGeometry apply the material's blending mode instead of none.
        material.setTransparent(true);
        return material;
    }

    /**
     * The GLSL function depthAt(uv): the distance from the camera stored in depthMap.
     */
    protected static final String DEPTH_AT = "float depthAt(vec2 uv) {"
            + " float z = texture2D(depthMap, uv).r * 2.0 - 1.0;"
            + " return 2.0 * cameraNear * cameraFar / (cameraFar + cameraNear - z * (cameraFar - cameraNear)); }";
}
