package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.List;

/**
 * A dynamic AABB tree: each object is stored in a leaf with a fattened box, so small moves do not
 * change the tree. Node ids are non-negative and stay valid until the object is removed.
 */
public class DynamicTree {

    public static class DynamicTreeNode {
        public int id;
        public Object userData;
    }

    public interface OnQueryListener {
        /**
         * @return false to stop the query.
         */
        boolean onQuery(DynamicTreeNode treeNode);
    }

    private float fattenFactor = 1f;

    /**
     * @param fattenFactor Margin added on every side of a leaf's box.
     */
    public void setFattenFactor(float fattenFactor) {
        this.fattenFactor = fattenFactor;
    }

    /**
     * @return The id of the new leaf.
     */
    public int addObject(Box3 aabb, Object userData) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void removeObject(int nodeId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Refits the leaf when aabb has left its fat box.
     */
    public void updateObject(int nodeId, Box3 aabb) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Box3 getFatAABB(int nodeId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object getUserData(int nodeId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Adds the bodies whose fat boxes overlap aabb.
     */
    public void query(Box3 aabb, List<Body> result) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void query(Box3 aabb, OnQueryListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Adds the bodies whose fat boxes come within radius of center.
     */
    public void query(Vector3 center, float radius, List<Body> result) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void query(Vector3 center, float radius, OnQueryListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }
}
