package com.pelmerio.bricks3dengine.renderer;

/**
 * A view frustum of the renderer whose far plane is cut at a cull distance. Objects choose one by
 * their cull distance index; objects beyond the distance are not drawn.
 */
public class Frustum {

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
}
