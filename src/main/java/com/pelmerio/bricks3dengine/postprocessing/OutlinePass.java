/*
 * Outlines selected objects in their own colours. The selection list is read and edited only under
 * the instance lock, by the add and remove calls and by render. render draws each selection flat
 * into a private mask target, optionally after a depth-only pass of the whole scene so that hidden
 * parts fail the depth test. A quad shader then spreads the mask outwards and keeps only the rim
 * outside each shape. An instance of an InstancedMesh is drawn through a reusable helper Mesh
 * placed at that instance's world transform.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

import java.util.ArrayList;

/**
 * Draws a coloured outline around the selected objects or instances: they are drawn in their
 * colours into a mask, whose edges are then drawn over the frame.
 */
public class OutlinePass extends Pass {

    /**
     * A selected object, or one instance of an instanced mesh (instanceId -1 for a whole object).
     */
    private static class Selection {
        final Object3D object;
        /**
         * -1 marks a whole object; any other value is an instance id passed to
         * getSubMeshTransform.
         */
        final int instanceId;
        final int color;

        Selection(Object3D object, int instanceId, int color) {
            this.object = object;
            this.instanceId = instanceId;
            this.color = color;
        }
    }

    /**
     * Touched only from synchronized methods, so selection edits from another thread do not
     * interleave with render.
     */
    private final ArrayList<Selection> selections = new ArrayList<>();
    private final boolean depthTest;
    /**
     * Writes depth only, since the constructor turns its colour writes off, so that scene geometry
     * can hide parts of the mask.
     */
    private final MaskMaterial depthMaterial = new MaskMaterial();
    /**
     * Flat-colour material recoloured for each selection; its depth testing follows the
     * constructor flag.
     */
    private final MeshMaterial maskMaterial = new MeshMaterial();
    /**
     * Draws one instance of an instanced mesh, with its transform.
     */
    private final Mesh instance = new Mesh(null, maskMaterial);
    /**
     * Samples the mask at 16 angles, the first eight at the full texel step and the rest at half,
     * keeping the most opaque sample. The result is faded out where the mask itself is opaque,
     * leaving only the rim outside each shape.
     */
    private final ShaderMaterial material = createQuadMaterial("OutlineMaterial",
            "uniform sampler2D mask;",
            "uniform vec2 texelSize;",
            "varying vec2 vUV;",
            "void main() {",
            "vec4 outline = vec4(0.0);",
            "for (int i = 0; i < 16; i++) {",
            "float angle = float(i) * 0.7853982;",
            "vec4 texel = texture2D(mask, vUV + vec2(cos(angle), sin(angle)) * texelSize * (i < 8 ? 1.0 : 0.5));",
            "if (texel.a > outline.a) outline = texel;",
            "}",
            "gl_FragColor = vec4(outline.rgb, outline.a * (1.0 - texture2D(mask, vUV).a));",
            "}");
    private RenderTarget target;
    private float lineWidth = 1f;

    /**
     * @param depthTest Whether the outline is hidden behind other objects.
     */
    public OutlinePass(boolean depthTest) {
        this.depthTest = depthTest;
        depthMaterial.setColorWrite(false);
        maskMaterial.setDepthTest(depthTest);
        // render writes the helper mesh's matrix directly; with auto update on, updateMatrix would
        // overwrite it.
        instance.setMatrixAutoUpdate(false);
    }

    /**
     * Returns false, and adds nothing, when the object is already selected.
     */
    public synchronized boolean addSelectedObject(Object3D object, int color) {
        return add(object, -1, color);
    }

    /**
     * Returns false, and adds nothing, when the instance is already selected.
     */
    public synchronized boolean addSelectedObject(InstancedMesh instancedMesh, int instanceId, int color) {
        return add(instancedMesh, instanceId, color);
    }

    public synchronized boolean removeSelectedObject(Object3D object, int color) {
        return remove(object, -1, color);
    }

    public synchronized boolean removeSelectedObject(InstancedMesh instancedMesh, int instanceId, int color) {
        return remove(instancedMesh, instanceId, color);
    }

    private boolean add(Object3D object, int instanceId, int color) {
        for (Selection selection : selections) {
            // Matched by object and instance only, so the same object cannot be selected twice in
            // two colours.
            if (selection.object == object && selection.instanceId == instanceId) {
                return false;
            }
        }
        selections.add(new Selection(object, instanceId, color));
        return true;
    }

    private boolean remove(Object3D object, int instanceId, int color) {
        for (int i = 0; i < selections.size(); i++) {
            Selection selection = selections.get(i);
            // Unlike add, removal also needs the colour to match, so passing a colour other than
            // the one added removes nothing.
            if (selection.object == object && selection.instanceId == instanceId && selection.color == color) {
                selections.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized OutlinePass removeAllSelectedObjects() {
        selections.clear();
        return this;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public OutlinePass setLineWidth(float value) {
        lineWidth = value;
        return this;
    }

    @Override
    public synchronized void render(GLRenderer renderer, RenderTarget readBuffer, RenderTarget writeBuffer) {
        // With nothing selected the pass returns at once and leaves writeBuffer untouched.
        if (selections.isEmpty()) return;
        int width = renderer.viewport.width, height = renderer.viewport.height;
        target = resize(target, width, height, true, false);
        renderer.setRenderTarget(target);
        // Cleared to transparent, so mask alpha is 0 wherever no selection was drawn.
        renderer.state.setClearColor(0);
        renderer.clear();
        Camera camera = renderer.getCamera();
        if (depthTest) {
            // Fills the depth buffer with the whole scene but no colour, so selected parts behind
            // other objects fail the depth test in the mask.
            renderer.drawObject(renderer.getScene(), camera, depthMaterial);
        }
        // Scratch values that getSubMeshTransform fills for each instance selection.
        Vector3 position = new Vector3(), scale = new Vector3();
        Quaternion quaternion = new Quaternion();
        for (Selection selection : selections) {
            maskMaterial.setColor(selection.color);
            if (selection.instanceId == -1) {
                renderer.drawObject(selection.object, camera, maskMaterial);
            } else if (((InstancedMesh) selection.object).getSubMeshTransform(selection.instanceId, position, quaternion, scale)) {
                InstancedMesh mesh = (InstancedMesh) selection.object;
                // The base geometry is drawn once at the instance's own transform, which the
                // instanced mesh's matrix then places in the world.
                instance.setGeometry(mesh.getGeometry().getBaseGeometry());
                Matrix4.multiplyMatrices(instance.matrix, mesh.matrix, Matrix4.compose(instance.matrix, position, quaternion, scale));
                renderer.drawObject(instance, camera, maskMaterial);
            }
        }
        material.addUniform("mask", Uniform.Type.t, target);
        // Unlike EdgeDetectionPass, lineWidth is used directly as the sampling step, so a width of
        // 2 puts the outer ring of samples two texels out.
        material.addUniform("texelSize", Uniform.Type.v2, new Vector2(lineWidth / width, lineWidth / height));
        drawQuad(renderer, material, writeBuffer);
    }

    @Override
    public void onDestroy() {
        if (target != null) target.onDestroy();
        target = null;
    }
}
