/*
 * Renders off screen: the constructor makes an EGL pbuffer (RGBA 8 bits, depth 24, stencil 8) with
 * an ES 3 or ES 2 context and makes it current on the calling thread. setRenderer must come next;
 * it runs the renderer's surface callbacks with the buffer size. After that, each generateBitmap
 * draws one frame and copies it into a new ARGB_8888 bitmap. onDestroy unbinds the context and
 * destroys the surface and context.
 */
package com.pelmerio.bricks3dengine;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * An off-screen EGL surface of a fixed size. It renders on the thread that created it, so all its
 * calls must come from that thread.
 */
public class GLPixelBuffer {

    private final int width;
    private final int height;
    private final EGLDisplay display;
    private final EGLContext context;
    private final EGLSurface surface;
    /**
     * Stays null until setRenderer, so calling generateBitmap before that throws
     * NullPointerException.
     */
    private GLRenderer renderer;

    public GLPixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Writes the EGL major and minor versions into version[0] and version[1].
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 24, EGL14.EGL_STENCIL_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // EGL_PBUFFER_BIT limits the match to configs that can back a pbuffer surface.
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0);
        // The client version follows the static GLCapabilities.supportsGLES3 flag, which
        // GLTextureView's constructor sets.
        int[] contextAttributes = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, GLCapabilities.supportsGLES3 ? 3 : 2,
                EGL14.EGL_NONE
        };
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        // The pbuffer has the constructor's width and height, the same size that setRenderer and
        // generateBitmap use.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
        // Binding here ties the context to the constructing thread, which is why every later call
        // must come from that thread.
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    /**
     * Sets up the renderer for this surface, as a GLSurfaceView does when its surface appears.
     */
    public void setRenderer(GLRenderer renderer) {
        this.renderer = renderer;
        // Passes null for the GL10 and config arguments, since this class holds neither.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /**
     * Draws one frame and returns it as a bitmap.
     */
    public Bitmap generateBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The frame is drawn before readPixels copies the rectangle from 0,0 of width by height
        // into the bitmap.
        renderer.onDrawFrame(null);
        renderer.readPixels(0, 0, width, height, bitmap);
        return bitmap;
    }

    public void onDestroy() {
        // Unbinds first so the surface and context are no longer current when they are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        // The display is shared with the app's GL views, so it is not terminated.
        EGL14.eglDestroyContext(display, context);
    }
}
