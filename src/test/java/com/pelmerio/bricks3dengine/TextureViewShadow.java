/*
 * Runs TextureView's own onSizeChanged, then, the first time the view has a positive size and no
 * SurfaceTexture, creates one, attaches it to the view and passes it to the listener as available.
 * That is when a GL thread attached to the view can start drawing in tests.
 */
package com.pelmerio.bricks3dengine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the surface a TextureView makes when it is first drawn with hardware
 * acceleration, which Robolectric has not: once the view has a size it gets a SurfaceTexture,
 * and its listener hears that the surface is available, so a GL thread can draw into it.
 */
@Implements(TextureView.class)
public class TextureViewShadow extends ShadowTextureView {

    @RealObject
    private TextureView view;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The reflector's direct call runs the real onSizeChanged first, rather than this shadow
        // again.
        reflector(Original.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        // Only the first positive size creates a texture; later resizes keep it and no size change
        // is reported to the listener.
        if (view.getSurfaceTexture() == null && width > 0 && height > 0) {
            SurfaceTexture surface = new SurfaceTexture(0);
            view.setSurfaceTexture(surface);
            // With no listener set yet, the texture is attached silently, and a listener added
            // later is not told.
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, width, height);
            }
        }
    }

    @ForType(TextureView.class)
    private interface Original {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
