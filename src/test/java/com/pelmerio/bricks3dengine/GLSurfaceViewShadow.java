/*
 * Replaces GLSurfaceView's GL thread in tests: setRenderer starts a daemon thread running run, and
 * the other methods change the mode, render flag, event queue or exit flag under this shadow's
 * monitor and call notifyAll to wake it. Each pass of the loop picks one job, a queued event
 * first, then a new size, then a frame, and runs it outside the lock, so renderer callbacks never
 * hold the monitor and callers never wait on them. The renderer always gets null for its GL
 * arguments.
 */
package com.pelmerio.bricks3dengine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayDeque;

/**
 * Stand-in for the GL thread of GLSurfaceView, which under Robolectric never gets a surface and
 * so never calls its renderer. It keeps the renderer given to setRenderer and, on a thread of its
 * own, creates and sizes the surface once the view has a size, runs the queued events and draws
 * the requested frames (one every 16 ms when rendering continuously), until the view is detached.
 */
@Implements(GLSurfaceView.class)
public class GLSurfaceViewShadow extends ShadowGLSurfaceView {

    /**
     * The real view, whose width and height the GL thread reads to find out when layout has given
     * it a size.
     */
    @RealObject
    private GLSurfaceView view;
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean renderRequested = true;
    /**
     * Set once on detach; the loop returns the next time it checks it.
     */
    private boolean exited;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        Thread thread = new Thread(this::run, "GLThread");
        // As a daemon, a thread left waiting does not keep the test JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected synchronized void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        notifyAll();
    }

    @Implementation
    protected synchronized int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected synchronized void requestRender() {
        renderRequested = true;
        notifyAll();
    }

    @Implementation
    protected synchronized void queueEvent(Runnable event) {
        events.add(event);
        notifyAll();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        synchronized (this) {
            exited = true;
            notifyAll();
        }
        // The reflector's direct call runs GLSurfaceView's own onDetachedFromWindow rather than
        // this shadow again, so the view still detaches normally.
        reflector(Original.class, view).onDetachedFromWindow();
    }

    private void run() {
        // width and height are the size last passed to onSurfaceChanged; width 0 means no surface
        // yet.
        int width = 0, height = 0;
        long lastFrame = 0;
        try {
            while (true) {
                Runnable event = null;
                int newWidth, newHeight;
                synchronized (this) {
                    while (true) {
                        if (exited) return;
                        newWidth = view.getWidth();
                        newHeight = view.getHeight();
                        // Queued events win over resizing and drawing, so work queued before
                        // requestRender has run when the frame is drawn.
                        if (!events.isEmpty()) {
                            event = events.poll();
                            break;
                        }
                        // Only a positive size that differs from the current one counts as a
                        // change.
                        if (newWidth > 0 && newHeight > 0 && (newWidth != width || newHeight != height)) break;
                        // In continuous mode delay is the time left until 16 ms after the last
                        // frame began; when dirty it is 0, and wait(0) then sleeps until a
                        // notifyAll.
                        long delay = renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY
                                ? lastFrame + 16 - System.currentTimeMillis() : 0;
                        // No frame is drawn before the first size. In continuous mode, with the
                        // last frame at 1000 ms and now 1010, delay is 6 and the thread waits 6
                        // ms; at 1016 it draws.
                        if (width > 0 && (renderRequested || delay <= 0 && renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                            renderRequested = false;
                            break;
                        }
                        // Without a size yet, the view is looked at again every 10 ms.
                        wait(width == 0 ? 10 : Math.max(delay, 0));
                    }
                }
                if (event != null) {
                    event.run();
                } else if (newWidth != width || newHeight != height) {
                    // The first size creates the surface before sizing it, matching the order of
                    // the real callbacks; later sizes only call onSurfaceChanged.
                    if (width == 0) renderer.onSurfaceCreated(null, null);
                    width = newWidth;
                    height = newHeight;
                    renderer.onSurfaceChanged(null, width, height);
                    // Asks for a frame so a new size is drawn even when rendering on request.
                    requestRender();
                } else {
                    // The time is taken before drawing, so the 16 ms interval runs from frame
                    // start to frame start.
                    lastFrame = System.currentTimeMillis();
                    renderer.onDrawFrame(null);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop with the thread's interrupt flag set again.
            Thread.currentThread().interrupt();
        }
    }

    @ForType(GLSurfaceView.class)
    private interface Original {
        @Direct
        void onDetachedFromWindow();
    }
}
