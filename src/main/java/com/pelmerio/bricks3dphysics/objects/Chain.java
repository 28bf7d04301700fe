package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.Constraint;

/**
 * A chain of links between a pivot on bodyA and a pivot on bodyB, held by one constraint whose tag
 * is the chain. Each update reports every link's world position and tangent to the listener.
 */
public class Chain {

    public interface OnUpdateVisualObjectListener {
        void onUpdateVisualObject(int index, Vector3 position, Vector3 tangent);
    }

    private Constraint constraint;
    private int linkCount;
    private OnUpdateVisualObjectListener onUpdateVisualObject;

    public Chain(Body bodyA, Vector3 pivotA, Body bodyB, Vector3 pivotB) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public void setLinkCount(int linkCount) {
        this.linkCount = linkCount;
    }

    public void setOnUpdateVisualObject(OnUpdateVisualObjectListener listener) {
        this.onUpdateVisualObject = listener;
    }

    /**
     * Marks the link layout as stale, e.g. after an anchor moved, so it is rebuilt on the next
     * update.
     */
    public void invalidate() {
        throw new UnsupportedOperationException("not written yet");
    }
}
