/*
 * Shared base of the projection cameras, holding the projection and view matrices, the up vector,
 * the viewport and the clip distances. Subclasses fill projectionMatrix in updateProjectionMatrix.
 * updateMatrix keeps viewMatrix in step with the world matrix, so it must run after the camera
 * moves and before viewMatrix is read. The near and far setters only store their values, so
 * updateProjectionMatrix must be called afterwards for them to take effect.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * Base of the cameras. A camera looks down its local -z axis; viewMatrix is the inverse of its
 * world matrix, refreshed by updateMatrix.
 */
public abstract class Camera extends Object3D {

    public final float[] projectionMatrix = Matrix4.getInstance();
    public final float[] viewMatrix = Matrix4.getInstance();
    /**
     * lookAt keeps this direction as up; the default is +y.
     */
    public final Vector3 up = new Vector3(0, 1, 0);
    /**
     * The pixel rectangle this camera last drew into; the renderer sets it. Empty until then.
     */
    public final Viewport viewport = new Viewport();
    protected float near;
    protected float far;

    protected Camera(float near, float far) {
        this.near = near;
        this.far = far;
    }

    /**
     * Recomputes projectionMatrix from the camera's settings.
     */
    public abstract void updateProjectionMatrix();

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        // Inverting after super.updateMatrix makes the view matrix match the world matrix that was
        // just recomputed.
        Matrix4.inverse(viewMatrix, matrix);
    }

    /**
     * Turns the camera so it looks at target (in its parent's space), keeping up.
     */
    public Camera lookAt(Vector3 target) {
        // The direction passed runs from target to position, which is the camera's +z axis, the
        // opposite of where it looks; a new vector is made on every call.
        quaternion.lookAt(new Vector3().subVectors(position, target), up);
        return this;
    }

    public float getNear() {
        return near;
    }

    public Camera setNear(float near) {
        this.near = near;
        return this;
    }

    public float getFar() {
        return far;
    }

    public Camera setFar(float far) {
        this.far = far;
        return this;
    }
}
