package com.pelmerio.bricks3dengine.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ArrayBuffer;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.InterleavedFloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.scene.Scene;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a scene through a camera, then runs the post-processing passes. It is the renderer of a
 * GLView, GLTextureView or GLPixelBuffer, and all its GL work runs on their GL thread.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    public interface OnSurfaceChangedListener {
        void onSurfaceChanged(Viewport viewport);
    }

    public interface OnDrawFrameListener {
        void onDrawFrame(Clock clock);
    }

    public final Clock clock = new Clock();
    public final Viewport viewport = new Viewport();
    public final GLState state = new GLState();
    public final GLTextures textures = new GLTextures();
    /**
     * The target being drawn into, or null for the screen.
     */
    public RenderTarget currentRenderTarget;

    private final Context context;
    private final Scene scene = new Scene();
    /**
     * Frustum 0 culls at the camera's far plane; addCullDistance adds the others.
     */
    private final ArrayList<Frustum> frustums = new ArrayList<>();
    private final PostProcessManager postProcessManager = new PostProcessManager();
    /**
     * The GL buffer object of each array; entries go when their array is collected.
     */
    private final WeakHashMap<ArrayBuffer, int[]> bufferIds = new WeakHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> endDrawFrameRunnables = new ConcurrentLinkedQueue<>();
    private Camera camera;
    private int clearColor = 0xFF000000;
    private boolean backgroundEnabled = true;
    private OnSurfaceChangedListener onSurfaceChangedListener;
    private OnDrawFrameListener onDrawFrameListener;

    public GLRenderer(Context context) {
        this.context = context;
        frustums.add(new Frustum(Float.POSITIVE_INFINITY));
    }

    public Context getContext() {
        return context;
    }

    public Scene getScene() {
        return scene;
    }

    public Camera getCamera() {
        return camera;
    }

    public GLRenderer setCamera(Camera value) {
        camera = value;
        return this;
    }

    public int getClearColor() {
        return clearColor;
    }

    /**
     * The colour is applied when the next frame is cleared, on the GL thread.
     */
    public GLRenderer setClearColor(int value) {
        clearColor = value;
        return this;
    }

    /**
     * Whether the scene background is drawn.
     */
    public GLRenderer setBackgroundEnabled(boolean value) {
        backgroundEnabled = value;
        return this;
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    /**
     * Adds a frustum that culls at this distance. Its index is the number of frustums before it.
     */
    public GLRenderer addCullDistance(float distance) {
        frustums.add(new Frustum(distance));
        return this;
    }

    public Frustum getFrustumAt(int index) {
        return frustums.get(index);
    }

    public PostProcessManager getPostProcessManager() {
        return postProcessManager;
    }

    public GLRenderer setOnSurfaceChangedListener(OnSurfaceChangedListener listener) {
        onSurfaceChangedListener = listener;
        return this;
    }

    public GLRenderer setOnDrawFrameListener(OnDrawFrameListener listener) {
        onDrawFrameListener = listener;
        return this;
    }

    /**
     * Runs the runnable on the GL thread once the current (or next) frame has been drawn.
     */
    public void runOnEndDrawFrame(Runnable runnable) {
        endDrawFrameRunnables.add(runnable);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context holds none of the old context's objects or state.
        state.reset();
        bufferIds.clear();
        currentRenderTarget = null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewport.set(0, 0, width, height);
        GLES20.glViewport(0, 0, width, height);
        if (onSurfaceChangedListener != null) {
            onSurfaceChangedListener.onSurfaceChanged(viewport);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        clock.update();
        if (onDrawFrameListener != null) {
            onDrawFrameListener.onDrawFrame(clock);
        }
        if (camera != null) {
            drawFrame(scene, camera, null);
            if (postProcessManager.hasPasses()) {
                postProcessManager.render(this);
            }
        }
        Runnable runnable;
        while ((runnable = endDrawFrameRunnables.poll()) != null) {
            runnable.run();
        }
    }

    /**
     * Draws the scene through the camera into the render target, or onto the screen when it is
     * null.
     */
    public void drawFrame(Scene scene, Camera camera, RenderTarget renderTarget) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Binds the target's framebuffer, or the screen's when it is null, and its viewport.
     */
    public void setRenderTarget(RenderTarget renderTarget) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void clear() {
        clear(true, true, true);
    }

    public void clear(boolean color, boolean depth, boolean stencil) {
        int bits = 0;
        if (color) bits |= GLES20.GL_COLOR_BUFFER_BIT;
        if (depth) {
            // A disabled depth mask would keep glClear from clearing depth.
            state.setDepthWrite(true);
            bits |= GLES20.GL_DEPTH_BUFFER_BIT;
        }
        if (stencil) bits |= GLES20.GL_STENCIL_BUFFER_BIT;
        GLES20.glClear(bits);
    }

    /**
     * Uploads the buffer when it changed and points the attribute at it. A location of -1 or an
     * empty buffer is skipped.
     */
    public void bindVertexAttribute(int location, FloatArrayBuffer buffer) {
        if (location == -1 || buffer == null || buffer.isEmpty()) {
            return;
        }
        bindBuffer(GLES20.GL_ARRAY_BUFFER, buffer, 4);
        state.enableAttribute(location, buffer.getDivisor());
        GLES20.glVertexAttribPointer(location, buffer.getItemSize(), GLES20.GL_FLOAT, false,
                buffer.getStride(), 0);
    }

    /**
     * Binds an interleaved buffer: one location per item of its layout, in order.
     */
    public void bindVertexAttribute(int[] locations, InterleavedFloatArrayBuffer buffer) {
        if (buffer == null || buffer.isEmpty()) {
            return;
        }
        bindBuffer(GLES20.GL_ARRAY_BUFFER, buffer, 4);
        for (int i = 0; i < locations.length; i++) {
            if (locations[i] == -1) continue;
            state.enableAttribute(locations[i], buffer.getDivisor());
            GLES20.glVertexAttribPointer(locations[i], buffer.getItemSize(), GLES20.GL_FLOAT, false,
                    buffer.getStride(), buffer.getAttributeOffset(i));
        }
    }

    /**
     * Binds the GL buffer object of the array to the target (array or element buffer), first
     * uploading the array when it changed.
     */
    public void bindBuffer(int target, ArrayBuffer array, int bytesPerValue) {
        int[] id = bufferIds.get(array);
        if (id == null) {
            id = new int[1];
            GLES20.glGenBuffers(1, id, 0);
            bufferIds.put(array, id);
            array.setNeedsUpdate(true);
        }
        GLES20.glBindBuffer(target, id[0]);
        if (array.needsUpdate()) {
            synchronized (array) {
                Buffer data = array.getBuffer();
                data.position(0);
                GLES20.glBufferData(target, array.length() * bytesPerValue, data,
                        array.isDynamic() ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW);
            }
            array.setNeedsUpdate(false);
        }
    }

    /**
     * Writes into out the matrix that maps world positions to the camera's texture space (0..1),
     * as a shadow map is sampled.
     */
    public void getTextureMatrix(Camera camera, float[] out) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void readPixels(int x, int y, int width, int height, Bitmap bitmap) {
        readPixels(x, y, width, height, bitmap, false);
    }

    /**
     * Reads pixels of the bound framebuffer into the bitmap. GL stores rows bottom-up; the image
     * is flipped upright unless glRowOrder is set.
     */
    public void readPixels(int x, int y, int width, int height, Bitmap bitmap, boolean glRowOrder) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        if (!glRowOrder) {
            byte[] row = new byte[width * 4];
            byte[] other = new byte[width * 4];
            for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
                buffer.position(top * row.length);
                buffer.get(row);
                buffer.position(bottom * row.length);
                buffer.get(other);
                buffer.position(bottom * row.length);
                buffer.put(row);
                buffer.position(top * row.length);
                buffer.put(other);
            }
        }
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
    }

    /**
     * Frees the programs, buffers and textures this renderer created.
     */
    public void onDestroy() {
        throw new UnsupportedOperationException("not written yet");
    }
}
