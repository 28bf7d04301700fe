package com.pelmerio.bricks3dengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.concurrent.Semaphore;

/**
 * Based on GLSurfaceView.
 */
public class GLView extends GLSurfaceView {

    private final GLRenderer renderer;
    private boolean antialias = false;
    private int antialiasSamples = 4;
    private boolean renderContinuously = true;
    private boolean rendererIsSet = false;

    public GLView(Context context) {
        this(context, null);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The GLES 3 flag is set before the renderer is constructed, so it already holds its value
        // while the renderer is built.
        GLCapabilities.supportsGLES3 = GLCapabilities.getGLESVersion(context) >= 3;
        renderer = new GLRenderer(context);
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void setRenderer(Renderer renderer) {
        // Records that a renderer exists. setRenderContinuously calls setRenderMode only after
        // this flag is set.
        rendererIsSet = true;
        super.setRenderer(renderer);
    }

    /**
     * Antialias settings must be set before this call, because the config chooser is built from
     * them here. GLSurfaceView needs the client version and config chooser before setRenderer.
     */
    public void init() {
        setEGLContextClientVersion(GLCapabilities.getGLESVersion(getContext()));
        setEGLConfigChooser(new BaseEGLConfigChooser(8, 8, 8, 8, 24, 8,
                antialias, antialiasSamples));
        setRenderer(renderer);
        setRenderContinuously(renderContinuously);
    }

    public void setRenderContinuously(boolean value) {
        // The clock is always stopped here. Auto-start is turned back on only for continuous
        // rendering.
        renderer.clock.setAutoStart(false).stop();
        if (value) {
            renderer.clock.setAutoStart(true);
        }
        // Before init the mode is only stored, and init applies it.
        if (rendererIsSet) {
            if (value) {
                setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            } else {
                setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        }
        renderContinuously = value;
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
     * Blocks the calling thread until the end-of-frame callback has read the pixels into the
     * bitmap. The capture uses the view's laid-out size (a layout pass on the UI thread can zero
     * the measured size for a moment) and is then scaled to width by height.
     */
    public Bitmap generateBitmap(int width, int height) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight,
                Bitmap.Config.ARGB_8888);
        try {
            Semaphore semaphore = new Semaphore(0);
            renderer.runOnEndDrawFrame(() -> {
                renderer.readPixels(0, 0, viewWidth, viewHeight, bitmap);
                semaphore.release();
            });
            requestRender();
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ImageUtils.createScaledBitmap(bitmap, width, height);
    }

    public Bitmap generateBitmap() {
        return generateBitmap(0, 0);
    }

    public boolean isRenderContinuously() {
        return renderContinuously;
    }
}
