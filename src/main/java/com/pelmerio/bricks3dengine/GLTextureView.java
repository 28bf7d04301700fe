package com.pelmerio.bricks3dengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * A GLView drawn into a TextureView, so it can sit in dialogs and scroll with other views. It
 * draws only when requestRender is called.
 */
public class GLTextureView extends TextureView {

    private final GLRenderer renderer;
    private boolean antialias = false;
    private int antialiasSamples = 4;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GLCapabilities.supportsGLES3 = GLCapabilities.getGLESVersion(context) >= 3;
        renderer = new GLRenderer(context);
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    public boolean isAntialias() {
        return antialias;
    }

    public void setAntialias(boolean value) {
        antialias = value;
    }

    public int getAntialiasSamples() {
        return antialiasSamples;
    }

    public void setAntialiasSamples(int value) {
        antialiasSamples = value;
    }

    /**
     * Starts the GL thread once the texture is available. Antialias settings must be set before.
     */
    public void init() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Asks the GL thread to draw one frame.
     */
    public void requestRender() {
        throw new UnsupportedOperationException("not written yet");
    }
}
