/*
 * Models a chain between pivots on two bodies with a single constraint row that only pulls, so the
 * pivots may come closer but not further apart than the chain length. The length is taken from the
 * pivot distance on the first constraint update after construction or after invalidate(). Every
 * constraint update then lays out the links on a sagging curve and reports each link's position
 * and tangent to the listener, so link visuals follow the solver's steps.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.ConstraintRow;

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

    /**
     * Length of the chain, taken from the pivots' distance when the layout is built; -1 while
     * stale.
     */
    private float length = -1f;

    /**
     * The pivots are in the local space of their bodies. A single row keeps them no further apart
     * than the length; it only pulls.
     */
    public Chain(Body bodyA, Vector3 pivotA, Body bodyB, Vector3 pivotB) {
        // Anonymous subclass, so that update can read and capture the chain's length and call
        // updateLinks.
        constraint = new Constraint(bodyA, pivotA, bodyB, pivotB) {
            {
                // The one row is added in the instance initializer, since the anonymous class has
                // no constructor.
                rows.add(new ConstraintRow());
            }

            @Override
            public void update(float deltaTime) {
                Vector3 rA = localPointA.clone().applyQuaternion(this.bodyA.quaternion);
                Vector3 rB = localPointB.clone().applyQuaternion(this.bodyB.quaternion);
                Vector3 start = rA.clone().add(this.bodyA.position);
                Vector3 direction = rB.clone().add(this.bodyB.position).sub(start);
                float distance = direction.length();
                // The length is captured here, so the chain is as long as the pivot distance at
                // the first update.
                if (length < 0f) length = distance;
                ConstraintRow row = rows.get(0);
                // The row points along the unit direction from pivot A to pivot B; coincident
                // pivots fall back to Vector3.up to avoid dividing by zero.
                setLinearRow(row, distance > 0f ? direction.clone().multiply(1f / distance) : Vector3.up, rA, rB);
                // When stretched, the bias removes the BAUMGARTE share of the overshoot per step;
                // when slack, it uses the full gap. e.g. length 2, distance 2.5 and deltaTime 0.02
                // give a bias of -25 * BAUMGARTE.
                row.bias = (length - distance) / deltaTime * (distance > length ? BAUMGARTE : 1f);
                // The impulse is limited to (-∞, 0], so the row only ever acts with one sign.
                row.minImpulse = -Float.MAX_VALUE;
                row.maxImpulse = 0f;
                updateLinks(start, direction, distance);
            }
        };
        // The tag leads from the constraint back to this chain.
        constraint.setTag(this);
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
        length = -1f;
    }

    /**
     * The links hang between the pivots on a parabola that sags downwards as far as the slack
     * allows.
     */
    private void updateLinks(Vector3 start, Vector3 direction, float distance) {
        if (onUpdateVisualObject == null || linkCount <= 0) return;
        // A shallow parabola with span d and depth s is about d + 8s²/(3d) long, so s = sqrt(3d(L
        // - d) / 8); e.g. d = 3 and L = 3.5 give s = 0.75. A taut chain does not sag.
        float sag = distance < length ? (float) Math.sqrt(3f * distance * (length - distance) / 8f) : 0f;
        Vector3 position = new Vector3(), tangent = new Vector3();
        for (int i = 0; i < linkCount; i++) {
            // Links sit at the centres of equal parts, e.g. t = 0.125, 0.375, 0.625 and 0.875 for
            // four links.
            float t = (i + 0.5f) / linkCount;
            // 4t(1 - t) is 0 at the ends and 1 at t = 0.5, so the middle drops by the full sag,
            // always along world -y.
            position.copy(direction).multiply(t).add(start).y -= sag * 4f * t * (1f - t);
            // The tangent is the curve's derivative: direction with sag * 4(1 - 2t) taken off y,
            // normalized before it is passed on.
            tangent.copy(direction).y -= sag * 4f * (1f - 2f * t);
            // The same two vectors are reused for every link, so the listener must copy any values
            // it keeps.
            onUpdateVisualObject.onUpdateVisualObject(i, position, tangent.normalize());
        }
    }
}
