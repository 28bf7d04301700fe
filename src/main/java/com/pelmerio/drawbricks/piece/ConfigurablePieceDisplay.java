/*
 * Sets up a piece preview on a GLTextureView. The constructor gives the view's renderer a
 * perspective camera, a white background and lights, registers a surface-changed listener, and
 * then initializes the view. Subclasses implement update() to rebuild the piece and call
 * fitCameraToObject. That method stores the object in the state it shares with the listener, so a
 * later change of surface size refits the same object to the new aspect.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.drawbricks.app.SceneUtils;

/**
 * Preview of a piece in a settings dialog's GLTextureView: a lit scene seen by a camera that
 * reaches worldSize * 8 (4096 by default). Subclasses rebuild the preview in update().
 */
public abstract class ConfigurablePieceDisplay {
    /**
     * MARGIN and ANGLE go to both fitToObject calls, so the first fit and every refit after a
     * resize frame the object the same way.
     */
    private static final float MARGIN = 0.8f;
    private static final float ANGLE = 30;

    protected final GLTextureView view;
    protected PerspectiveCamera camera;
    private Object3D fittedObject;

    public ConfigurablePieceDisplay(GLTextureView view) {
        this(view, 512);
    }

    public ConfigurablePieceDisplay(GLTextureView view, int worldSize) {
        this.view = view;
        // The aspect starts at 1 and is replaced by the listener below once the surface size is
        // known.
        camera = new PerspectiveCamera(45, 1, 1, worldSize * 8f);
        GLRenderer renderer = view.getRenderer();
        renderer.setCamera(camera);
        renderer.getScene().setBackground(new ColorBackground(0xFFFFFF));
        SceneUtils.createLights(renderer.getScene());
        // Runs on the preview's GL thread: the fitted object is fitted again for the new aspect.
        renderer.setOnSurfaceChangedListener(viewport -> {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
            if (fittedObject != null) camera.fitToObject(fittedObject, MARGIN, ANGLE);
        });
        // init runs last, after the camera, the background, the lights and the listener are in
        // place on the renderer.
        view.init();
    }

    public abstract void update();

    /**
     * Moves the camera so the object fills the view, then redraws.
     */
    protected void fitCameraToObject(Object3D object) {
        // The object is stored before the camera is fitted, so the surface listener can fit the
        // same object again.
        fittedObject = object;
        camera.fitToObject(object, MARGIN, ANGLE);
        view.requestRender();
    }
}
