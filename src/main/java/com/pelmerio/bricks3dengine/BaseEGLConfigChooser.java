/*
 * Picks an OpenGL ES 2 capable EGL config for given channel, depth and stencil sizes, either
 * through the EGL10 interface that GLSurfaceView passes in or through EGL14 for threads that
 * manage their own context. Both paths build the same attribute list with attributes(samples).
 * When antialias is on they try once with the multisample count, then once with samples 0, and
 * they throw IllegalArgumentException when neither try yields a config. Only one config is
 * requested, so the first one the driver returns is taken.
 */
package com.pelmerio.bricks3dengine;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an EGL config with the given channel, depth and stencil sizes; with antialias it asks
 * for multisampling first and falls back to a config without it.
 */
public class BaseEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * The ES 2 renderable-type bit, put into the attribute list that both the EGL10 and EGL14
     * paths share.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize;
    private final boolean antialias;
    /**
     * Multisample count, used only on the first try and only when antialias is true.
     */
    private final int samples;

    public BaseEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize,
                                int depthSize, int stencilSize, boolean antialias, int samples) {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
        this.antialias = antialias;
        this.samples = samples;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // With antialias off, or with no multisample match, config stays null and the plain try
        // below runs.
        EGLConfig config = antialias ? choose(egl, display, samples) : null;
        if (config == null) {
            config = choose(egl, display, 0);
        }
        if (config == null) {
            // Reached only when even the config without multisampling has no match.
            throw new IllegalArgumentException("No EGL config matches");
        }
        return config;
    }

    /**
     * The same choice through EGL14, for the GL threads that make their own EGL context.
     */
    public android.opengl.EGLConfig chooseConfig(android.opengl.EGLDisplay display) {
        android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
        int[] count = new int[1];
        // eglChooseConfig can return true yet report zero matches, so count[0] is checked as well.
        // The && short-circuits, so no multisample query is made when antialias is off.
        if (antialias && EGL14.eglChooseConfig(display, attributes(samples), 0, configs, 0, 1, count, 0) && count[0] > 0) {
            return configs[0];
        }
        if (EGL14.eglChooseConfig(display, attributes(0), 0, configs, 0, 1, count, 0) && count[0] > 0) {
            return configs[0];
        }
        throw new IllegalArgumentException("No EGL config matches");
    }

    private EGLConfig choose(EGL10 egl, EGLDisplay display, int samples) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asking for one config fills at most configs[0]. A false return or a zero count gives
        // null, which makes chooseConfig fall back.
        if (!egl.eglChooseConfig(display, attributes(samples), configs, 1, count) || count[0] == 0) {
            return null;
        }
        return configs[0];
    }

    /**
     * The config attributes, whose names are the same in EGL10 and EGL14.
     */
    private int[] attributes(int samples) {
        // Key/value pairs ended by EGL_NONE, with the sizes acting as minimums. EGL_SAMPLE_BUFFERS
        // is 1 only when samples > 0, so samples 4 gives 1 and 4, and samples 0 gives 0 and 0,
        // which is no multisample buffer.
        return new int[]{
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
                EGL10.EGL_SAMPLES, samples,
                EGL10.EGL_NONE
        };
    }
}
