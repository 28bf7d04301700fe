package com.pelmerio.bricks3dengine.geometries;

import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.InterleavedFloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * This geometry abstraction is used to draw the same shape many times in one draw call.
 * Each shape occurrence receives its own model matrix.
 */
public class InstancedGeometry extends Geometry {

    private final Geometry baseGeometry;

    /**
     * Model matrices attached to the vertices.
     */
    public final InterleavedFloatArrayBuffer transforms;

    private int instancedCount = 0;

    /**
     * Creates an instancing geometry from another existing geometry.
     *
     * @param baseGeometry Geometry.
     */
    public InstancedGeometry(Geometry baseGeometry, boolean createTransformsBuffer) {
        this.baseGeometry = baseGeometry;
        if (createTransformsBuffer) {
            // A divisor of 1 makes the attribute advance once per instance instead of once per
            // vertex.
            transforms = new InterleavedFloatArrayBuffer(4, 4, 3);
            transforms.setDivisor(1);
            transforms.setDynamic(true);
        } else {
            transforms = null;
            // Without a transforms buffer, the vertices themselves are per-instance data and the
            // shape comes from baseGeometry.
            vertices.setDivisor(1);
            vertices.setDynamic(true);
        }
    }

    public InstancedGeometry(Geometry baseGeometry) {
        this(baseGeometry, true);
    }

    /**
     * Gets the reference geometry used to clone this.
     *
     * @return Geometry.
     */
    public Geometry getBaseGeometry() {
        return baseGeometry;
    }

    /**
     * Sets how many instances exist.
     *
     * @param instancedCount Amount of instances.
     */
    public void setInstancedCount(int instancedCount) {
        this.instancedCount = instancedCount;
    }

    @Override
    public Geometry computeVertexNormals() {
        // Normals, indices and face data all come from the shared base shape.
        return baseGeometry.computeVertexNormals();
    }

    @Override
    public ElementArrayBuffer getIndices() {
        return baseGeometry.getIndices();
    }

    @Override
    public Geometry clone() {
        return new InstancedGeometry(baseGeometry, transforms != null).copy(this);
    }

    @Override
    public Geometry copy(Geometry source) {
        super.copy(source);
        if (!(source instanceof InstancedGeometry))
            return this;
        InstancedGeometry i = (InstancedGeometry) source;
        // Transforms are cloned, not shared, and the instance count is carried over. A geometry
        // with per-instance vertices has no transforms to fill.
        if (transforms != null && i.transforms != null && !i.transforms.isEmpty())
            this.transforms.put(i.transforms.array().clone());
        if (transforms != null)
            transforms.setNeedsUpdate(true);
        this.instancedCount = i.instancedCount;
        return this;
    }

    @Override
    public void draw(GLRenderer glRenderer, int mode, int first, int count) {
        ElementArrayBuffer indices = baseGeometry.getIndices();

        // With per-instance vertices, each vertex is one instance.
        int instancedCount = transforms != null ? this.instancedCount : vertices.count();

        if (indices != null) {
            // Vertex count per instance is capped at what the base geometry holds.
            GLES30.glDrawElementsInstanced(mode, Math.min(count, indices.length()), GLES30.GL_UNSIGNED_SHORT, first, instancedCount);
        } else {
            GLES30.glDrawArraysInstanced(mode, 0, Math.min(count, baseGeometry.vertices.count()), instancedCount);
        }

        // Reset afterwards so later non-instanced draws do not inherit a divisor of 1.
        glRenderer.state.resetAttributesDivisor();
    }

    /**
     * Clears the geometry from memory.
     * <p> Only when you're not going to use it anymore.</p>
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (transforms != null)
            transforms.clear();
    }

    @Override
    public void getVerticesAt(int index, Vector3 vA, Vector3 vB, Vector3 vC) {
        baseGeometry.getVerticesAt(index, vA, vB, vC);
    }

    @Override
    public void getNormalsAt(int index, Vector3 vA, Vector3 vB, Vector3 vC) {
        baseGeometry.getNormalsAt(index, vA, vB, vC);
    }

    @Override
    public void getUVsAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        baseGeometry.getUVsAt(index, vA, vB, vC);
    }

    @Override
    public void getGroupsAt(int index, float[] vecG) {
        baseGeometry.getGroupsAt(index, vecG);
    }

    @Override
    public void getSkinIndicesAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        baseGeometry.getSkinIndicesAt(index, vA, vB, vC);
    }

    @Override
    public void getSkinWeightsAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        baseGeometry.getSkinWeightsAt(index, vA, vB, vC);
    }
}
