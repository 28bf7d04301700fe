/*
 * A skeleton joint that remembers the inverse of its bind-pose matrix and makes other objects
 * follow it. Whenever the bone's matrix is updated, each attached object's matrix is rebuilt as
 * bone matrix × bone inverse matrix × the object's own composed transform. This moves the object
 * by how far the bone has moved from its bind pose. The owning SkinnedMesh sets the skin link and
 * fills inverseMatrix, and getLocalPosition depends on both.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class Bone extends Object3D {
    protected ArrayList<Object3D> attachedObjects;
    protected SkinnedMesh skin;
    /**
     * Index of the parent bone in the skin's bone array; -1, or any out-of-range value, makes
     * SkinnedMesh parent the bone to the mesh itself.
     */
    protected short parentIndex = -1;
    /**
     * Filled by SkinnedMesh.updateBoneInverseMatrices with the inverse of this bone's bind-pose
     * matrix.
     */
    public final float[] inverseMatrix = Matrix4.getInstance();
    public float quaternionWeight, scaleWeight, positionWeight;

    public Bone setParentIndex(short parentIndex) {
        this.parentIndex = parentIndex;
        return this;
    }

    public short getParentIndex() {
        return this.parentIndex;
    }

    public void attachObject(Object3D object) {
        if (this.attachedObjects == null) {
            this.attachedObjects = new ArrayList<>();
        }
        // The object's matrix is written by updateAttachedObject, so automatic recomposition from
        // its own transform is switched off.
        object.setMatrixAutoUpdate(false);
        this.attachedObjects.add(object);
    }

    private void updateAttachedObjects() {
        if (this.attachedObjects == null) return;

        for (int a = 0; a < this.attachedObjects.size(); a++) {
            final Object3D attachedObject = this.attachedObjects.get(a);
            this.updateAttachedObject(attachedObject);
        }
    }

    public void updateAttachedObject(Object3D attachedObject) {
        // tmpMatrix is a shared scratch matrix, so each use is done under its lock to keep
        // concurrent callers from overwriting each other's intermediate result.
        synchronized (this.tmpMatrix) {
            Matrix4.compose(this.tmpMatrix,
                    attachedObject.position,
                    attachedObject.quaternion,
                    attachedObject.scale);

            // First stores the bone's offset from its bind pose (matrix × inverseMatrix) in the
            // object's matrix, then appends the object's local transform; swapping the two steps
            // would change the result, since matrix products do not commute.
            Matrix4.multiplyMatrices(attachedObject.matrix, this.matrix, this.inverseMatrix);
            Matrix4.multiplyMatrices(attachedObject.matrix, attachedObject.matrix, this.tmpMatrix);
        }
    }

    public ArrayList<Object3D> getAttachedObjects() {
        return this.attachedObjects;
    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        // Runs after super.updateMatrix so attached objects follow this frame's bone matrix, not
        // the previous one.
        this.updateAttachedObjects();
    }

    public Vector3 getLocalPosition(Vector3 result) {
        synchronized (this.tmpMatrix) {
            // Needs skin to be set, which happens when a SkinnedMesh adopts this bone. Refreshing
            // the skin also refreshes its inverse matrix, so the returned position is in the
            // mesh's local space.
            this.skin.updateMatrix();
            Matrix4.multiplyMatrices(this.tmpMatrix, this.skin.inverseMatrix, this.matrix);
            return result.setFromMatrixPosition(this.tmpMatrix);
        }
    }

    @Override
    public Bone copy(Object3D source) {
        super.copy(source);
        // Only parentIndex is copied beyond the base fields; attached objects, skin and
        // inverseMatrix stay as they are.
        if (!(source instanceof Bone)) return this;
        this.parentIndex = ((Bone) source).parentIndex;
        return this;
    }

    @Override
    public Bone clone() {
        return new Bone().copy(this);
    }
}
