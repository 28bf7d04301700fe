/*
 * Hosts a GLRenderer inside a TextureView and drives it from its own render thread. init installs
 * a SurfaceTextureListener; when the texture becomes available, or already is, a RenderThread
 * starts with the current size. Size changes, render requests and exit reach that thread through
 * flags guarded by its monitor. The thread creates its EGL context and window surface on the
 * texture, draws a first frame at once, then sleeps until it is woken. When the texture is
 * destroyed, the UI thread stops and joins the render thread before the texture is released.
 */
package com.pelmerio.bricks3dengine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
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
    /**
     * Read when a RenderThread starts, so changes to antialias or samples take effect only with
     * the next thread.
     */
    private int antialiasSamples = 4;
    private RenderThread thread;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets the static flag that GLPixelBuffer reads, before the GLRenderer is built.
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
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                start(surface, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Sizes reported before a thread exists are dropped; start passes the size of that
                // moment instead.
                if (thread != null) thread.setSize(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The texture is released on return, so the thread must be done with it.
                if (thread != null) {
                    thread.exit();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        // Keeps the interrupt status for the UI thread when the join is cut short.
                        Thread.currentThread().interrupt();
                    }
                    thread = null;
                }
                // Returning true lets the TextureView release the texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // If the texture was already created before the listener was set, no available callback
        // comes for it, so the thread is started here.
        if (isAvailable()) start(getSurfaceTexture(), getWidth(), getHeight());
    }

    private void start(SurfaceTexture surface, int width, int height) {
        // Setting the size before start makes the first loop pass see sizeChanged, so
        // onSurfaceChanged runs before the first draw.
        thread = new RenderThread(surface);
        thread.setSize(width, height);
        thread.start();
    }

    /**
     * Asks the GL thread to draw one frame.
     */
    public void requestRender() {
        if (thread != null) thread.requestRender();
    }

    /**
     * Makes an EGL context and a window surface on the texture, then draws a frame on each
     * request, after the first one.
     */
    private class RenderThread extends Thread {

        private final SurfaceTexture surface;
        private int width, height;
        /**
         * All three flags are read and written only under this thread's monitor. renderRequested
         * starts true, so the first frame is drawn without a request.
         */
        private boolean sizeChanged, renderRequested = true, exited;

        RenderThread(SurfaceTexture surface) {
            super("GLTextureView");
            this.surface = surface;
        }

        synchronized void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            // Wakes the wait in run so the new size is applied at once.
            notifyAll();
        }

        synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void exit() {
            exited = true;
            notifyAll();
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            // Uses the view's antialias fields as they are when the thread starts running.
            EGLConfig config = new BaseEGLConfigChooser(8, 8, 8, 8, 24, 8, antialias, antialiasSamples).chooseConfig(display);
            // The context client version is whatever getGLESVersion returns for the view's
            // context.
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, GLCapabilities.getGLESVersion(getContext()), EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
            // Called once, on this thread, while the new context is current.
            renderer.onSurfaceCreated(null, null);
            try {
                while (true) {
                    int width, height;
                    boolean sizeChanged;
                    synchronized (this) {
                        while (!exited && !this.sizeChanged && !renderRequested) wait();
                        if (exited) break;
                        width = this.width;
                        height = this.height;
                        // The values are copied and the flags cleared under the lock, then drawing
                        // happens outside it. Requests made during a draw set the flag again and
                        // cause one more frame, so three requests during one draw give one extra
                        // frame.
                        sizeChanged = this.sizeChanged;
                        this.sizeChanged = false;
                        renderRequested = false;
                    }
                    if (sizeChanged) renderer.onSurfaceChanged(null, width, height);
                    renderer.onDrawFrame(null);
                    // Presents the frame to the SurfaceTexture.
                    EGL14.eglSwapBuffers(display, eglSurface);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Runs on both exit and interrupt: unbinds, then destroys the window surface and
                // the context. The display is left initialized.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, eglSurface);
                EGL14.eglDestroyContext(display, context);
            }
        }
    }
}
