package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;

import java.util.ArrayList;

/**
 * Draws a coloured outline around the selected objects or instances.
 */
public class OutlinePass extends Pass {

    /**
     * A selected object, or one instance of an instanced mesh (instanceId -1 for a whole object).
     */
    private static class Selection {
        final Object3D object;
        final int instanceId;
        final int color;

        Selection(Object3D object, int instanceId, int color) {
            this.object = object;
            this.instanceId = instanceId;
            this.color = color;
        }
    }

    private final ArrayList<Selection> selections = new ArrayList<>();
    private final boolean depthTest;
    private float lineWidth = 1f;

    /**
     * @param depthTest Whether the outline is hidden behind other objects.
     */
    public OutlinePass(boolean depthTest) {
        this.depthTest = depthTest;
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
        throw new UnsupportedOperationException("not written yet");
    }
}
