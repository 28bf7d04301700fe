/*
 * Orthographic camera; its constructor stores the box bounds and builds the projection at once.
 */
package com.pelmerio.bricks3dengine.camera;

/**
 * Parallel projection of the box left..right, bottom..top, near..far in view space.
 */
public class OrthographicCamera extends Camera {

    protected float left;
    protected float right;
    protected float top;
    protected float bottom;

    public OrthographicCamera(float left, float right, float top, float bottom, float near, float far) {
        super(near, far);
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        updateProjectionMatrix();
    }

    @Override
    public void updateProjectionMatrix() {
        final float[] m = projectionMatrix;
        final float w = right - left, h = top - bottom, d = far - near;
        // Clears all 16 entries so that only the scale and translation terms below are nonzero;
        // the translation sits in elements 12 to 14 (column-major). For example, left -2 and right
        // 2 give m[0] 0.5 and m[12] 0, mapping x from -2..2 to -1..1.
        for (int i = 0; i < 16; i++) m[i] = 0;
        m[0] = 2 / w;
        m[5] = 2 / h;
        // The negative sign flips z, so view depth -near maps to -1 and -far maps to 1.
        m[10] = -2 / d;
        m[12] = -(right + left) / w;
        m[13] = -(top + bottom) / h;
        m[14] = -(far + near) / d;
        m[15] = 1;
    }
}
