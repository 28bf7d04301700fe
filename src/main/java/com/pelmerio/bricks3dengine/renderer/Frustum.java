/*
 * Culling volume of seven planes, which GLRenderer refreshes before each frame from the camera's
 * combined matrix. The first six planes come from the matrix rows, and the seventh limits distance
 * along the view direction. A sphere or box is kept unless it lies wholly behind some plane. Each
 * instance owns its cull distance, which setCullDistance can change between frames.
 */
package com.pelmerio.bricks3dengine.renderer;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A view frustum of the renderer whose far plane is cut at a cull distance. Objects choose one by
 * their cull distance index; objects beyond the distance are not drawn.
 */
public class Frustum {

    /**
     * The six planes of the camera's view, then the cull distance plane; normals point inwards.
     */
    private final Plane[] planes = {new Plane(), new Plane(), new Plane(), new Plane(), new Plane(),
            new Plane(), new Plane()};
    private float cullDistance;

    public Frustum(float cullDistance) {
        this.cullDistance = cullDistance;
    }

    public float getCullDistance() {
        return cullDistance;
    }

    public Frustum setCullDistance(float value) {
        cullDistance = value;
        return this;
    }

    /**
     * Takes the planes from a camera's projection times view matrix m, and places the cull
     * distance plane in front of the camera at its position, looking along direction.
     */
    void set(float[] m, Vector3 position, Vector3 direction) {
        // These use rows of the column-major matrix: here row 3 minus row 0 gives the right plane,
        // and the next lines give left, bottom, top, far and near in turn. Normalising makes
        // distanceToPoint return true distances for the radius tests.
        planes[0].setValues(m[3] - m[0], m[7] - m[4], m[11] - m[8], m[15] - m[12]).normalize();
        planes[1].setValues(m[3] + m[0], m[7] + m[4], m[11] + m[8], m[15] + m[12]).normalize();
        planes[2].setValues(m[3] + m[1], m[7] + m[5], m[11] + m[9], m[15] + m[13]).normalize();
        planes[3].setValues(m[3] - m[1], m[7] - m[5], m[11] - m[9], m[15] - m[13]).normalize();
        planes[4].setValues(m[3] - m[2], m[7] - m[6], m[11] - m[10], m[15] - m[14]).normalize();
        planes[5].setValues(m[3] + m[2], m[7] + m[6], m[11] + m[10], m[15] + m[14]).normalize();
        // An infinite distance leaves a plane that holds everything.
        float distance = Float.isInfinite(cullDistance) ? Float.MAX_VALUE : cullDistance;
        // The normal faces back towards the camera, so a point's signed distance is the cull
        // distance minus how far ahead of the camera it lies along direction. With a cull distance
        // of 50, a point 60 units ahead scores -10 and is outside.
        planes[6].normal.copy(direction).negate();
        planes[6].constant = direction.dot(position) + distance;
    }

    boolean intersectsSphere(Vector3 center, float radius) {
        for (Plane plane : planes) {
            // A sphere is outside only when its centre lies more than its radius behind a plane.
            // With radius 2, a distance of -3 is culled and -1.5 is kept.
            if (plane.distanceToPoint(center) < -radius) return false;
        }
        return true;
    }

    /**
     * Tests the corner of the box farthest along each plane's normal.
     */
    boolean intersectsBox(Box3 box, Vector3 corner) {
        for (Plane plane : planes) {
            Vector3 n = plane.normal;
            // This is the corner farthest along the normal; if even it is behind the plane, so is
            // the whole box. A box outside the frustum but close to its edges can still pass. The
            // corner is a caller-supplied scratch vector and is overwritten.
            corner.set(n.x > 0 ? box.max.x : box.min.x, n.y > 0 ? box.max.y : box.min.y,
                    n.z > 0 ? box.max.z : box.min.z);
            if (plane.distanceToPoint(corner) < 0) return false;
        }
        return true;
    }
}
