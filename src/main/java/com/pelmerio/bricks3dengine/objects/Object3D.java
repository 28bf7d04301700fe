/*
 * Scene-graph node holding a local transform (position, quaternion, scale) and a world matrix that
 * updateMatrix recomputes from the top down. addChild and removeChild keep parent and children in
 * step, so a node sits in at most one children list. forEach, updateMatrix and onDestroy recurse
 * depth first over the copy-on-write children list. The world-space getters read matrix, so they
 * need updateMatrix to have run after the last transform change; copy and clone share geometry and
 * material rather than duplicating them.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Layers;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Node of the scene graph. matrix is the world matrix: updateMatrix composes position, quaternion
 * and scale, multiplies by the parent's matrix and then updates the children.
 */
public class Object3D implements Cloneable<Object3D>, EventListeners.OnDestroyListener {

    /**
     * How the renderer tests an object against the view frustum.
     */
    public enum FrustumCulling {
        DISABLED, BOUNDING_SPHERE, BOUNDING_BOX
    }

    /**
     * Called by forEach for each object; returning false stops the traversal.
     */
    public interface OnForEachListener {
        boolean onObject(Object3D object);
    }

    /**
     * Shared counter behind id: the first object created gets 1, the next 2, and so on.
     */
    private static int instanceCount;

    public final int id = ++instanceCount;
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    public final Vector3 scale = new Vector3(1, 1, 1);
    /**
     * World matrix written by updateMatrix; while matrixAutoUpdate is false, it keeps whatever the
     * caller last put there.
     */
    public final float[] matrix = Matrix4.getInstance();
    public final Layers layers = new Layers();
    protected final float[] tmpMatrix = Matrix4.getInstance();
    /**
     * Copy-on-write, so the GL thread can walk the tree while another thread edits it.
     */
    protected final List<Object3D> children = new CopyOnWriteArrayList<>();
    protected Object3D parent;
    protected Geometry geometry;
    protected Material material;
    private String name = "";
    private Object tag;
    private boolean visible = true;
    private boolean matrixAutoUpdate = true;
    private FrustumCulling frustumCulling = FrustumCulling.BOUNDING_SPHERE;
    private int cullDistanceIndex;
    private int renderOrder;

    public Object3D addChild(Object3D child) {
        // Detaching from the old parent first keeps the child out of two children lists. Adding a
        // child that is already under this object removes it and appends it again, moving it to
        // the end.
        if (child.parent != null) child.parent.removeChild(child);
        child.parent = this;
        children.add(child);
        return this;
    }

    public Object3D removeChild(Object3D child) {
        // parent is cleared only when the child was really in this list, so removing another
        // node's child leaves its real parent untouched.
        if (children.remove(child)) child.parent = null;
        return this;
    }

    public Object3D removeAllChildren() {
        for (Object3D child : children) child.parent = null;
        children.clear();
        return this;
    }

    /**
     * Detaches this object from its parent.
     */
    public void remove() {
        if (parent != null) parent.removeChild(this);
    }

    /**
     * Moves this object under parent (null detaches it), keeping its local transform.
     */
    public void setParent(Object3D parent) {
        if (parent != null) {
            // addChild takes care of detaching this object from any previous parent.
            parent.addChild(this);
        } else {
            remove();
        }
    }

    public Object3D getParent() {
        return parent;
    }

    public List<Object3D> getChildren() {
        return children;
    }

    public Object3D getChildAt(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Visits this object and then its descendants, depth first. Returns false when the listener
     * stopped the traversal.
     */
    public boolean forEach(OnForEachListener listener) {
        // The listener sees a node before its children, and a false return from any node unwinds
        // every recursion level at once.
        if (!listener.onObject(this)) return false;
        for (Object3D child : children) {
            if (!child.forEach(listener)) return false;
        }
        return true;
    }

    public void updateMatrix() {
        // With auto update off, this node's matrix is left alone, but its children are still
        // updated against it.
        if (matrixAutoUpdate) {
            // updateMatrix runs on a parent before it recurses, so parent.matrix already holds the
            // current world matrix when a child combines with it.
            Matrix4.compose(matrix, position, quaternion, scale);
            if (parent != null) Matrix4.multiplyMatrices(matrix, parent.matrix, matrix);
        }
        for (Object3D child : children) {
            child.updateMatrix();
        }
    }

    /**
     * Reads the world position from matrix, as of the last updateMatrix.
     */
    public Vector3 getWorldPosition(Vector3 result) {
        return result.setFromMatrixPosition(matrix);
    }

    /**
     * Reads the world rotation from matrix, as of the last updateMatrix.
     */
    public Quaternion getWorldQuaternion(Quaternion result) {
        // Decomposes the whole world matrix; position and scale go into throwaway vectors.
        Matrix4.decompose(matrix, new Vector3(), result, new Vector3());
        return result;
    }

    /**
     * The object's z axis in world space, as of the last updateMatrix.
     */
    public Vector3 getWorldDirection(Vector3 result) {
        // Rotates the unit vector (0,0,1) by the world rotation; normalize absorbs float drift.
        return result.set(0, 0, 1).applyQuaternion(getWorldQuaternion(new Quaternion())).normalize();
    }

    public Vector3 getWorldDirection() {
        // Allocates a new vector on each call.
        return getWorldDirection(new Vector3());
    }

    /**
     * Moves the object by the given world-space offset.
     */
    public Object3D translate(float x, float y, float z) {
        position.x += x;
        position.y += y;
        position.z += z;
        return this;
    }

    /**
     * Moves the object along its own z axis.
     */
    public Object3D translateZ(float distance) {
        // The offset (0,0,distance) is rotated by the local quaternion only, so the move follows
        // the object's own facing within its parent's space.
        position.add(new Vector3(0, 0, distance).applyQuaternion(quaternion));
        return this;
    }

    /**
     * Rotates the object about its own y axis.
     */
    public Object3D rotateY(float angle) {
        quaternion.multiply(new Quaternion().setFromAxisAngle(Vector3.up, angle));
        return this;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public String getName() {
        return name;
    }

    public Object3D setName(String name) {
        // Null is stored as an empty string, so getName never returns null.
        this.name = name != null ? name : "";
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public Object3D setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public Object3D setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isMatrixAutoUpdate() {
        return matrixAutoUpdate;
    }

    public Object3D setMatrixAutoUpdate(boolean matrixAutoUpdate) {
        this.matrixAutoUpdate = matrixAutoUpdate;
        return this;
    }

    public FrustumCulling getFrustumCulling() {
        return frustumCulling;
    }

    public Object3D setFrustumCulling(FrustumCulling frustumCulling) {
        this.frustumCulling = frustumCulling;
        return this;
    }

    /**
     * Index of the renderer frustum (cull distance) this object is tested against; 0 is the
     * camera's own far plane.
     */
    public int getCullDistanceIndex() {
        return cullDistanceIndex;
    }

    public Object3D setCullDistanceIndex(int cullDistanceIndex) {
        this.cullDistanceIndex = cullDistanceIndex;
        return this;
    }

    public int getRenderOrder() {
        return renderOrder;
    }

    public Object3D setRenderOrder(int renderOrder) {
        this.renderOrder = renderOrder;
        return this;
    }

    /**
     * Frees the geometry and material of this object and of its descendants.
     */
    @Override
    public void onDestroy() {
        // Recurses through all descendants. A geometry or material shared with another object, as
        // copy and clone share them, is freed for that object too.
        if (geometry != null) geometry.onDestroy();
        if (material != null) material.onDestroy();
        for (Object3D child : children) {
            child.onDestroy();
        }
    }

    /**
     * Copies the transform, name, tag, flags, geometry and material (shared); children are not
     * copied.
     */
    @Override
    public Object3D copy(Object3D source) {
        position.copy(source.position);
        quaternion.copy(source.quaternion);
        scale.copy(source.scale);
        // The world matrix is copied as well, so a copy with matrixAutoUpdate off keeps the same
        // placement.
        Matrix4.copy(source.matrix, matrix);
        layers.copy(source.layers);
        geometry = source.geometry;
        material = source.material;
        name = source.name;
        tag = source.tag;
        visible = source.visible;
        matrixAutoUpdate = source.matrixAutoUpdate;
        frustumCulling = source.frustumCulling;
        cullDistanceIndex = source.cullDistanceIndex;
        renderOrder = source.renderOrder;
        return this;
    }

    @Override
    public Object3D clone() {
        // This always creates a plain Object3D, so a subclass overrides clone to build its own
        // type first, as Mesh does.
        return new Object3D().copy(this);
    }
}
