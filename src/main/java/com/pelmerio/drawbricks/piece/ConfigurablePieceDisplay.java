package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * Preview of a piece in a settings dialog's GLTextureView. Subclasses rebuild the preview in
 * update().
 */
public abstract class ConfigurablePieceDisplay {
    protected final GLTextureView view;
    protected PerspectiveCamera camera;

    public ConfigurablePieceDisplay(GLTextureView view) {
        this.view = view;
        throw new UnsupportedOperationException("not written yet");
    }

    public ConfigurablePieceDisplay(GLTextureView view, int worldSize) {
        this.view = view;
        throw new UnsupportedOperationException("not written yet");
    }

    public abstract void update();

    /**
     * Moves the camera so the object fills the view, then redraws.
     */
    protected void fitCameraToObject(Object3D object) {
        throw new UnsupportedOperationException("not written yet");
    }
}
