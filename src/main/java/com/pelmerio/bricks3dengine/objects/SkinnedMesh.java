/*
 * Turns a geometry's bones into a working skeleton and produces the per-bone matrices used for
 * skinning. The constructor takes the bones from an AnimationSet or clones them, links parents,
 * records bind-pose inverse matrices and normalizes the skin weights. Each updateMatrix then
 * refreshes the mesh inverse and packs bone.matrix × bone.inverseMatrix for every bone into
 * boneMatrices. pose() turns the recorded inverses back into bind-pose local transforms.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.animation.AnimationSet;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector2;

public class SkinnedMesh extends Mesh {
    public final float[] inverseMatrix = Matrix4.getInstance();
    public final float[] boneMatrices;
    private final Bone[] bones;
    public final AnimationSet animationSet;

    public SkinnedMesh(Geometry srcGeometry, Material srcMaterial) {
        super(srcGeometry, srcMaterial);

        // With animations, the bones come from the AnimationSet so that playback moves them;
        // otherwise each geometry bone is cloned, and the geometry's own bones are left untouched.
        if (srcGeometry.getAnimations() != null) {
            this.animationSet = new AnimationSet(srcGeometry.getAnimations(), srcGeometry.getBones());
            this.bones = this.animationSet.getBones();
        } else {
            this.animationSet = null;
            Bone[] bonesSource = srcGeometry.getBones();
            this.bones = new Bone[bonesSource.length];

            for (int a = 0; a < this.bones.length; a++) {
                this.bones[a] = bonesSource[a].clone();
            }
        }

        // Parent links must exist before the inverse matrices are taken, because those are
        // computed from the updated bone matrices.
        this.updateBoneHierarchy();
        this.boneMatrices = new float[this.bones.length * 16];
        this.updateBoneInverseMatrices();
        this.normalizeSkinWeights();
    }

    @Override
    public void setGeometry(Geometry geometry) {
        super.setGeometry(geometry);

        Bone[] bones = this.bones;
        Bone[] srcBones = geometry.getBones();

        // Bones are copied only when the new geometry has the same bone count; otherwise the
        // current skeleton is kept unchanged.
        if (bones != null && srcBones != null && bones.length == srcBones.length) {
            for (int a = 0; a < srcBones.length; a++) {
                bones[a].copy(srcBones[a]);
            }
            this.updateBoneHierarchy();
            this.updateBoneInverseMatrices();
        }
    }

    private void updateBoneHierarchy() {
        for (final Bone bone : this.bones) {
            bone.skin = this;
            // Bones whose parentIndex is negative or out of range are parented to the mesh.
            if (bone.parentIndex >= 0 && bone.parentIndex < this.bones.length) {
                this.bones[bone.parentIndex].addChild(bone);
            } else {
                bone.parent = this;
            }
        }
    }

    /**
     * boneMatrices holds 16 floats per bone in array order; for example bone 2 occupies entries 32
     * to 47.
     */
    private void updateBoneMatrices() {
        // Every bone matrix is updated first, which also moves attached objects, before any
        // product is packed.
        for (final Bone bone : this.bones) {
            bone.updateMatrix();
        }

        int offset = 0;

        synchronized (this.tmpMatrix) {
            for (final Bone bone : this.bones) {
                Matrix4.multiplyMatrices(this.tmpMatrix, bone.matrix, bone.inverseMatrix);
                Matrix4.toArray(this.tmpMatrix, this.boneMatrices, offset);
                offset += 16;
            }
        }
    }

    /**
     * Root bones are detached from the mesh while their matrices are computed, so the bind
     * matrices leave out the mesh's own transform. They are reattached afterwards. Roots are
     * updated first, then the other bones in array order.
     */
    public void updateBoneInverseMatrices() {
        for (final Bone bone : this.bones) {
            if (bone.parentIndex == -1) {
                bone.parent = null;
                bone.updateMatrix();
            }
        }

        for (final Bone bone : this.bones) {
            if (bone.parentIndex != -1) {
                bone.updateMatrix();
            }
            Matrix4.inverse(bone.inverseMatrix, bone.matrix);
        }

        for (final Bone bone : this.bones) {
            if (bone.parentIndex == -1) {
                bone.parent = this;
            }
        }
    }

    /**
     * Scales each vertex's two weights so their absolute values sum to 1; for example (0.3, 0.1)
     * has a Manhattan length of 0.4, giving a scale of 2.5 and the weights (0.75, 0.25). A (0, 0)
     * pair gives 1/0 = infinity and becomes (1, 0).
     */
    private void normalizeSkinWeights() {
        if (this.geometry.skinWeights.isEmpty()) return;
        Vector2 vector = new Vector2();

        for (int i = 0, l = this.geometry.skinWeights.count(); i < l; i++) {
            vector.x = this.geometry.skinWeights.getX(i);
            vector.y = this.geometry.skinWeights.getY(i);

            final float scale = 1f / vector.lengthManhattan();

            if (!Float.isInfinite(scale)) {
                vector.multiply(scale);
            } else {
                vector.set(1f, 0f);
            }

            this.geometry.skinWeights.set(i, vector.x, vector.y);
        }

        // Marks the attribute as changed after it was rewritten in place.
        this.geometry.skinWeights.setNeedsUpdate(true);
    }

    /**
     * The first loop restores every bind matrix before any local transform is derived, so the
     * order of parents in the array does not matter. A bone with a bone parent gets
     * inverse(parent) × own as its local matrix; any other bone uses its matrix unchanged.
     */
    public void pose() {
        for (final Bone bone : this.bones) {
            Matrix4.inverse(bone.matrix, bone.inverseMatrix);
        }

        synchronized (this.tmpMatrix) {
            for (final Bone bone : this.bones) {
                if (bone != null) {
                    if (bone.parent instanceof Bone) {
                        Matrix4.inverse(this.tmpMatrix, bone.parent.matrix);
                        Matrix4.multiplyMatrices(this.tmpMatrix, this.tmpMatrix, bone.matrix);
                    } else {
                        Matrix4.copy(bone.matrix, this.tmpMatrix);
                    }

                    Matrix4.decompose(this.tmpMatrix, bone.position, bone.quaternion, bone.scale);
                }
            }
        }
    }

    /**
     * Requires animationSet, which exists only when the geometry had animations. Plays the named
     * animation alone and advances it by one 1/60 s step to apply its pose.
     */
    public void pose(String animationName) {
        this.animationSet.stopAll();
        this.animationSet.get(animationName).play();
        this.animationSet.update(1f / 60f);
    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        // Kept current here for Bone.getLocalPosition.
        Matrix4.inverse(this.inverseMatrix, this.matrix);
        this.updateBoneMatrices();
    }

    public int getBoneCount() {
        return this.bones.length;
    }

    public Bone getBoneByName(String name) {
        for (final Bone bone : this.bones) {
            // Returns the first bone with that name, or null if none matches.
            if (bone.getName().equals(name)) {
                return bone;
            }
        }
        return null;
    }

    public Bone getBoneAt(int index) {
        if (index < 0 || index >= this.bones.length) return null;
        return this.bones[index];
    }

    public Bone[] getBones() {
        return this.bones;
    }
}
