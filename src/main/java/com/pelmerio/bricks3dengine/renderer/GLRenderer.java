/*
 * Drives all drawing on the GL thread. Each frame, onDrawFrame advances the clock and lets the
 * listener update the scene. It then draws the scene through the camera, runs the post-processing
 * passes on the screen, and runs the queued runnables. drawFrame renders the shadow map, updates
 * matrices and frustums, and collects visible objects and lights into pooled, sorted lists. It
 * fills the light uniforms, clears, and draws opaque items before transparent ones. Programs are
 * cached by material hash plus a lights key that also names the GL context, and GL buffers are
 * kept per array, so both last until the context is recreated.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ArrayBuffer;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.InterleavedFloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.lights.SpotLight;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a scene through a camera, then runs the post-processing passes. It is the renderer of a
 * GLView, GLTextureView or GLPixelBuffer, and all its GL work runs on their GL thread.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Called on the GL thread once the viewport holds the new size.
     */
    public interface OnSurfaceChangedListener {
        void onSurfaceChanged(Viewport viewport);
    }

    /**
     * Called on the GL thread after the clock update and before anything is drawn, so scene
     * changes made here show in the same frame.
     */
    public interface OnDrawFrameListener {
        void onDrawFrame(Clock clock);
    }

    /**
     * An object to draw with its material, and its depth in view space.
     */
    private static final class RenderItem {
        Object3D object;
        Material material;
        float z;
    }

    /**
     * Opaque items by render order, then material, so programs change seldom.
     */
    private static final Comparator<RenderItem> OPAQUE_ORDER = (a, b) -> a.object.getRenderOrder() != b.object.getRenderOrder()
            ? Integer.compare(a.object.getRenderOrder(), b.object.getRenderOrder()) : Integer.compare(a.material.id, b.material.id);
    /**
     * Transparent items by render order, then from the farthest to the nearest.
     */
    private static final Comparator<RenderItem> TRANSPARENT_ORDER = (a, b) -> a.object.getRenderOrder() != b.object.getRenderOrder()
            ? Integer.compare(a.object.getRenderOrder(), b.object.getRenderOrder()) : Float.compare(a.z, b.z);

    /**
     * Numbers GL contexts across all renderers in the process, so two contexts never share a
     * lights key.
     */
    private static final AtomicInteger contexts = new AtomicInteger();

    public final Clock clock = new Clock();
    /**
     * Set by onSurfaceChanged; setRenderTarget(null) restores it whenever drawing returns to the
     * screen.
     */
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
    /**
     * A concurrent queue, so any thread may add runnables while the GL thread drains it.
     */
    private final ConcurrentLinkedQueue<Runnable> endDrawFrameRunnables = new ConcurrentLinkedQueue<>();
    /**
     * The linked programs by material hash and lights.
     */
    private final HashMap<String, GLProgram> programs = new HashMap<>();
    /**
     * Pool of items reused across frames. It only grows, up to the largest number of items drawn
     * in one frame.
     */
    private final ArrayList<RenderItem> renderItems = new ArrayList<>();
    private final ArrayList<RenderItem> opaqueItems = new ArrayList<>();
    private final ArrayList<RenderItem> transparentItems = new ArrayList<>();
    private final ArrayList<Light> lights = new ArrayList<>();
    /**
     * The light uniform values, one array per name of LightUniforms, and their counts.
     */
    private final float[] ambientLight = new float[3];
    /**
     * Directional lights use two arrays, colour and direction; hemisphere lights use three,
     * colour, ground colour and direction. Spot lights use seven arrays: the first three hold
     * three floats per light, the other four one.
     */
    private float[][] directionalLights = new float[2][], hemisphereLights = new float[3][], spotLights = new float[7][];
    /**
     * -1 matches no real count, so the first setupLights, and the first after a new context,
     * always allocates the arrays and builds a lights key.
     */
    private int directionalCount = -1, hemisphereCount, spotCount;
    /**
     * Names the GL context and the light counts the programs are built for; GL contexts are
     * numbered across renderers, since their programs are not shared.
     */
    private String lightsKey = "";
    private int glContext = contexts.incrementAndGet();
    /**
     * Scratch matrices and vectors reused every frame to avoid allocation. Each is only valid
     * during the call that fills it.
     */
    private final float[] projectionView = Matrix4.getInstance();
    private final float[] modelView = Matrix4.getInstance();
    private final Vector3 cameraPosition = new Vector3();
    private final Vector3 cameraDirection = new Vector3();
    private final Vector3 vector = new Vector3();
    private final Vector3 corner = new Vector3();
    private final Box3 box = new Box3();
    private Geometry spriteGeometry;
    private Quad backgroundQuad;
    private float backgroundScroll;
    private ShadowMapRenderer shadowMapRenderer;
    private boolean shadows;
    private Scene currentScene;
    private Camera currentCamera;
    private GLProgram currentProgram;
    private Camera camera;
    private int clearColor = 0xFF000000;
    private boolean backgroundEnabled = true;
    private OnSurfaceChangedListener onSurfaceChangedListener;
    private OnDrawFrameListener onDrawFrameListener;

    public GLRenderer(Context context) {
        this.context = context;
        // Frustum 0 has an infinite cull distance, so it clips only to the camera's own planes.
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
        // Runnables queued while a frame is in progress run at its end; any added after the drain
        // wait for the next frame.
        endDrawFrameRunnables.add(runnable);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context holds none of the old context's objects or state.
        state.reset();
        // Ids from the old context are dropped without glDelete calls, since in the new context
        // the same ids could name other objects.
        bufferIds.clear();
        programs.clear();
        // A new number changes every lights key, so each material's program is rebuilt on its
        // first use.
        glContext = contexts.incrementAndGet();
        // Forces setupLights to rebuild lightsKey with the new context number even when the light
        // counts stay the same.
        directionalCount = -1;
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
        // Without a camera nothing is drawn, but the queued runnables still run.
        if (camera != null) {
            drawFrame(scene, camera, null);
            if (postProcessManager.hasPasses()) {
                // The passes draw over the frame just drawn on the screen.
                postProcessManager.render(this);
            }
        }
        Runnable runnable;
        while ((runnable = endDrawFrameRunnables.poll()) != null) {
            runnable.run();
        }
    }

    /**
     * Casts the shadows of the objects on layer 29 from the light of the shadow map renderer onto
     * the lit materials of the frames drawn on screen; null stops the shadows.
     */
    public GLRenderer setShadowMapRenderer(ShadowMapRenderer value) {
        shadowMapRenderer = value;
        // The back-reference lets the shadow map renderer draw through this renderer.
        if (value != null) value.renderer = this;
        return this;
    }

    /**
     * Draws the scene through the camera into the render target, or onto the screen when it is
     * null. The target stays bound, so its pixels can be read next.
     */
    public void drawFrame(Scene scene, Camera camera, RenderTarget renderTarget) {
        // Shadows apply only to on-screen frames; offscreen draws, such as a pass's depth draw,
        // run without them. The map is drawn first because it uses its own target.
        boolean castShadows = renderTarget == null && shadowMapRenderer != null;
        if (castShadows) shadowMapRenderer.render(scene);
        // renderGeometry reads this flag to mark materials, and useProgram reads it to set the
        // shadow uniforms.
        shadows = castShadows;
        // World matrices must be current before culling and sorting read object.matrix.
        scene.updateMatrix();
        // A camera with a parent is left to the scene update; only a detached camera is updated
        // here.
        if (camera.getParent() == null) camera.updateMatrix();
        Matrix4.multiplyMatrices(projectionView, camera.projectionMatrix, camera.viewMatrix);
        cameraPosition.setFromMatrixPosition(camera.matrix);
        // The camera looks down its local -z, the negated third column of its world matrix. All
        // frustums share the camera planes and differ only in their cull plane.
        cameraDirection.set(-camera.matrix[8], -camera.matrix[9], -camera.matrix[10]).normalize();
        for (Frustum frustum : frustums) {
            frustum.set(projectionView, cameraPosition, cameraDirection);
        }

        // Canvases that textures draw (onRender) bind their own targets, so this comes first.
        lights.clear();
        opaqueItems.clear();
        transparentItems.clear();
        // When the scene has an override material, it replaces every object's own, and lines,
        // sprites and points are left out.
        collect(scene, camera, scene.getOverrideMaterial());
        Collections.sort(opaqueItems, OPAQUE_ORDER);
        // Transparent items compare by view-space z, ascending. In front of the camera z is
        // negative, so an item at -10 is drawn before one at -2, farthest first.
        Collections.sort(transparentItems, TRANSPARENT_ORDER);
        // The light arrays and lightsKey are updated before drawing, since getProgram compares
        // keys and useProgram uploads the arrays.
        setupLights();

        setRenderTarget(renderTarget);
        if (renderTarget == null) {
            // On screen, the camera's viewport follows the renderer's; a target leaves the
            // camera's viewport as it was.
            camera.viewport.set(viewport.x, viewport.y, viewport.width, viewport.height);
        }
        Background background = backgroundEnabled ? scene.getBackground() : null;
        // A colour background clears with its own colour, made opaque by setting the alpha byte;
        // otherwise the renderer's clear colour is used.
        state.setClearColor(background instanceof ColorBackground
                ? 0xFF000000 | ((ColorBackground) background).getColor() : clearColor);
        // glClear obeys the colour mask and the scissor box, so both are opened before clearing.
        state.setColorWrite(true);
        state.setScissorTest(false);
        clear();

        currentScene = scene;
        currentCamera = camera;
        // Forces useProgram for the first object, so camera, light and fog uniforms left over from
        // another frame or camera are not reused.
        currentProgram = null;
        if (background instanceof TextureBackground) {
            // Drawn first, with depth test and write off, so every object drawn later covers it.
            drawBackground((TextureBackground) background);
        }
        for (RenderItem item : opaqueItems) renderObject(item.object, item.material);
        for (RenderItem item : transparentItems) renderObject(item.object, item.material);
        // Cleared so drawObject calls between frames draw without the shadow map.
        shadows = false;
    }

    /**
     * Draws the object and its visible descendants over the bound target, without clearing or
     * culling, with the lights of the last frame. A material, when given, replaces theirs.
     */
    public void drawObject(Object3D object, Camera camera, Material material) {
        // Only the matrices and position come from this camera; lights and fog stay as the last
        // drawFrame left them.
        Matrix4.multiplyMatrices(projectionView, camera.projectionMatrix, camera.viewMatrix);
        cameraPosition.setFromMatrixPosition(camera.matrix);
        currentCamera = camera;
        currentProgram = null;
        drawTree(object, material);
    }

    private void drawTree(Object3D object, Material material) {
        // An invisible object hides its whole subtree.
        if (!object.isVisible()) return;
        // With a replacement material, lines, sprites and points are skipped, but their children
        // are still visited.
        if (material == null || !isOverlay(object)) {
            Material own = material != null ? material : object.getMaterial();
            if (own != null) renderObject(object, own);
        }
        for (Object3D child : object.getChildren()) {
            drawTree(child, material);
        }
    }

    /**
     * Lines, sprites and points, which a material that replaces all others leaves out.
     */
    private static boolean isOverlay(Object3D object) {
        return object instanceof Line || object instanceof Sprite || object.getMaterial() instanceof PointsMaterial;
    }

    /**
     * Adds the visible objects under object to the draw lists and the lights to the light list.
     */
    private void collect(Object3D object, Camera camera, Material overrideMaterial) {
        if (!object.isVisible()) return;
        // Lights are collected whatever their layers and are never culled, but an invisible light
        // or parent leaves them out.
        if (object instanceof Light) {
            lights.add((Light) object);
        } else if (object.layers.isSet(camera.layers) && (overrideMaterial == null || !isOverlay(object))
                && (object.getGeometry() != null || object instanceof Sprite) && !isCulled(object)) {
            Material material = overrideMaterial != null ? overrideMaterial : object.getMaterial();
            if (material != null) {
                material.onRender(this);
                // The pool grows by one only when every pooled item is already in use this frame;
                // otherwise the next unused item is overwritten.
                if (renderItems.size() == opaqueItems.size() + transparentItems.size()) {
                    renderItems.add(new RenderItem());
                }
                RenderItem item = renderItems.get(opaqueItems.size() + transparentItems.size());
                item.object = object;
                item.material = material;
                // View-space z of the object's origin, used only to sort transparent items.
                item.z = vector.setFromMatrixPosition(object.matrix).applyMatrix4(camera.viewMatrix).z;
                (material.isTransparent() ? transparentItems : opaqueItems).add(item);
            }
        }
        for (Object3D child : object.getChildren()) {
            collect(child, camera, overrideMaterial);
        }
    }

    private boolean isCulled(Object3D object) {
        if (object.getFrustumCulling() == Object3D.FrustumCulling.DISABLED) return false;
        int index = object.getCullDistanceIndex();
        // An index with no matching frustum falls back to frustum 0.
        Frustum frustum = frustums.get(index < frustums.size() ? index : 0);
        float[] m = object.matrix;
        // This is the longest of the first three columns, that is, the greatest axis scale. For
        // scales (1, 3, 2) it is 3, so the bounds grow enough to cover any non-uniform scale.
        float scale = (float) Math.sqrt(Math.max(m[0] * m[0] + m[1] * m[1] + m[2] * m[2],
                Math.max(m[4] * m[4] + m[5] * m[5] + m[6] * m[6], m[8] * m[8] + m[9] * m[9] + m[10] * m[10])));
        if (object instanceof Sprite) {
            Sprite sprite = (Sprite) object;
            // A fixed-size sprite is tested as a point. Otherwise the radius is half its scaled
            // diagonal: a 4x3 sprite at scale 2 gives 5.
            float size = sprite.isFixedSize() ? 0 : (float) Math.hypot(sprite.getWidth(), sprite.getHeight()) * scale / 2;
            return !frustum.intersectsSphere(vector.setFromMatrixPosition(m), size);
        }
        Box3 bounds = object.getGeometry().getBoundingBox();
        // Empty bounds are never culled.
        if (bounds.isEmpty()) return false;
        if (object.getFrustumCulling() == Object3D.FrustumCulling.BOUNDING_BOX) {
            box.makeEmpty();
            for (int i = 0; i < 8; i++) {
                // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z, so i = 5 gives (max.x,
                // min.y, max.z). The eight world-space corners are wrapped in an axis-aligned box.
                box.expand(corner.set((i & 1) == 0 ? bounds.min.x : bounds.max.x, (i & 2) == 0 ? bounds.min.y : bounds.max.y,
                        (i & 4) == 0 ? bounds.min.z : bounds.max.z).applyMatrix4(m));
            }
            // corner serves as the frustum's scratch vector for this test.
            return !frustum.intersectsBox(box, corner);
        }
        // The default test moves the bounding sphere into world space and scales its radius by the
        // greatest axis scale.
        return !frustum.intersectsSphere(bounds.getCenter(vector).applyMatrix4(m), bounds.getRadius() * scale);
    }

    /**
     * Sums the ambient lights and fills the uniform arrays of the other lights, in world space.
     * Directional and hemisphere lights shine from their position towards the origin, spot lights
     * from their position towards the origin within their angle.
     */
    private void setupLights() {
        int directional = 0, hemisphere = 0, spot = 0;
        for (Light light : lights) {
            if (light instanceof DirectionalLight) directional++;
            else if (light instanceof HemisphereLight) hemisphere++;
            else if (light instanceof SpotLight) spot++;
        }
        // The arrays are reallocated, and the key changed, only when a count changes. Unchanged
        // counts reuse both, along with the programs built for them.
        if (directional != directionalCount || hemisphere != hemisphereCount || spot != spotCount) {
            directionalCount = directional;
            hemisphereCount = hemisphere;
            spotCount = spot;
            // Example: context 3 with one directional, no hemisphere and two spot lights gives
            // "3_1_0_2".
            lightsKey = glContext + "_" + directional + "_" + hemisphere + "_" + spot;
            for (int i = 0; i < 2; i++) directionalLights[i] = new float[directional * 3];
            for (int i = 0; i < 3; i++) hemisphereLights[i] = new float[hemisphere * 3];
            for (int i = 0; i < 7; i++) spotLights[i] = new float[spot * (i < 3 ? 3 : 1)];
        }
        ambientLight[0] = ambientLight[1] = ambientLight[2] = 0;
        directional = hemisphere = spot = 0;
        for (Light light : lights) {
            float intensity = light.getIntensity();
            light.getWorldPosition(vector);
            if (light instanceof AmbientLight) {
                // Each colour byte becomes 0..1 and is multiplied by intensity, so 0x808080 at
                // intensity 0.5 adds about 0.251 to each channel.
                ambientLight[0] += ((light.getColor() >> 16) & 0xFF) / 255f * intensity;
                ambientLight[1] += ((light.getColor() >> 8) & 0xFF) / 255f * intensity;
                ambientLight[2] += (light.getColor() & 0xFF) / 255f * intensity;
            } else if (light instanceof DirectionalLight) {
                putColor(directionalLights[0], directional, light.getColor(), intensity);
                // The direction points from the origin towards the light's world position.
                vector.normalize().toArray(directionalLights[1], directional++ * 3);
            } else if (light instanceof HemisphereLight) {
                putColor(hemisphereLights[0], hemisphere, light.getColor(), intensity);
                putColor(hemisphereLights[1], hemisphere, ((HemisphereLight) light).getGroundColor(), intensity);
                vector.normalize().toArray(hemisphereLights[2], hemisphere++ * 3);
            } else if (light instanceof SpotLight) {
                float halfAngle = ((SpotLight) light).getAngle() / 2;
                putColor(spotLights[0], spot, light.getColor(), intensity);
                // The spot position is stored unnormalised; its direction is the negated,
                // normalised position, which points at the origin.
                vector.toArray(spotLights[1], spot * 3);
                vector.normalize().negate().toArray(spotLights[2], spot * 3);
                spotLights[4][spot] = 1;
                // Cosines of the half angle and of 90% of it. For a 90-degree angle these are cos
                // 45°, about 0.707, and cos 40.5°, about 0.760.
                spotLights[5][spot] = (float) Math.cos(halfAngle);
                spotLights[6][spot++] = (float) Math.cos(halfAngle * 0.9f);
            }
        }
    }

    private static void putColor(float[] array, int index, int color, float intensity) {
        // index counts lights, so the floats are written at index*3 and then scaled by intensity.
        ColorUtils.toFloatArray(color, array, index * 3);
        for (int i = index * 3; i < index * 3 + 3; i++) array[i] *= intensity;
    }

    /**
     * Adds the defines of the renderer's lights, and of its shadow map when the material uses it,
     * and returns the lights key the program is built for.
     */
    String onCompileShader(Material material, Defines defines) {
        // A kind of light with no lights gets no define.
        if (directionalCount > 0) defines.put("DIRECTIONAL_LIGHT_COUNT", directionalCount);
        if (hemisphereCount > 0) defines.put("HEMISPHERE_LIGHT_COUNT", hemisphereCount);
        if (spotCount > 0) defines.put("SPOT_LIGHT_COUNT", spotCount);
        // The shadow defines follow the material's _useShadowMap flag, which renderGeometry sets
        // from the shadows flag.
        if (material._useShadowMap && shadowMapRenderer != null) shadowMapRenderer.onCompileShader(defines);
        return lightsKey;
    }

    /**
     * The program of the material, linked once for each hash and lights and then shared.
     */
    private GLProgram getProgram(Material material) {
        GLProgram program = material._program;
        // The material keeps its cached program unless it needs an update or the lights key
        // differs from the one the program was built for.
        if (program == null || material.isNeedsUpdate() || !lightsKey.equals(program.lightsKey)) {
            // Materials with equal hashes under the same lights share one program.
            String key = material.hashValue() + lightsKey;
            program = programs.get(key);
            if (program == null) {
                program = new GLProgram(this, material);
                programs.put(key, program);
            }
            material._program = program;
            material.setNeedsUpdate(false);
        }
        return program;
    }

    private void renderObject(Object3D object, Material material) {
        // Sprites have no geometry of their own and share the renderer's unit square.
        Geometry geometry = object instanceof Sprite ? getSpriteGeometry() : object.getGeometry();
        if (geometry == null) return;
        if (material instanceof MultiMaterial) {
            // Each group draws its own range with its own material.
            for (MultiMaterial.Group group : ((MultiMaterial) material).getGroups()) {
                renderGeometry(object, group.material, geometry, group.drawStart, group.drawCount);
            }
        } else {
            renderGeometry(object, material, geometry, 0, Integer.MAX_VALUE);
        }
    }

    private void renderGeometry(Object3D object, Material material, Geometry geometry, int first, int count) {
        // The hook may return another material, which is then used for the whole draw.
        material = material.onPreRenderObject(object);
        byte boneCount = (byte) (object instanceof SkinnedMesh ? ((SkinnedMesh) object).getBoneCount() : 0);
        boolean skinWeights = boneCount > 0 && !geometry.skinWeights.isEmpty();
        // A change in skinning or shadow use needs other defines, so the flag makes getProgram
        // look the program up again.
        if (material._boneCount != boneCount || material._useSkinWeights != skinWeights || material._useShadowMap != shadows) {
            material._boneCount = boneCount;
            material._useSkinWeights = skinWeights;
            material._useShadowMap = shadows;
            material.setNeedsUpdate(true);
        }
        if (material instanceof SpriteMaterial) {
            boolean direction = object instanceof Sprite && ((Sprite) object).getDirection() != null;
            if (((SpriteMaterial) material)._useDirection != direction) {
                ((SpriteMaterial) material)._useDirection = direction;
                material.setNeedsUpdate(true);
            }
        }

        GLProgram program = getProgram(material);
        MaterialUniforms uniforms = program.uniforms;
        // Per-program uniforms are uploaded only when the program changes; objects sorted by
        // material usually keep the same one.
        if (program != currentProgram) {
            useProgram(program, material);
        }
        state.setFaceCulling(material.getFaceCulling());
        state.setDepthTest(material.isDepthTest());
        state.setDepthWrite(material.isDepthWrite());
        state.setColorWrite(material.isColorWrite());
        Material.Blending blending = material.getBlending();
        // An opaque material with normal blending draws without blending; transparency or any
        // other mode applies the material's blending.
        state.setBlending(material.isTransparent() || blending != Material.Blending.NORMAL ? blending : Material.Blending.NONE,
                material.isPremultipliedAlpha());
        state.setPolygonOffset(material.isPolygonOffset(), material.getPolygonOffsetFactor(), material.getPolygonOffsetUnits());

        // Model-view is recomputed for each object from the current camera.
        Matrix4.multiplyMatrices(modelView, currentCamera.viewMatrix, object.matrix);
        GLES20.glUniformMatrix4fv(uniforms.modelMatrixId, 1, false, object.matrix, 0);
        GLES20.glUniformMatrix4fv(uniforms.modelViewMatrixId, 1, false, modelView, 0);
        if (boneCount > 0) {
            SkinnedMesh mesh = (SkinnedMesh) object;
            GLES20.glUniformMatrix4fv(uniforms.skinInverseMatrixId, 1, false, mesh.inverseMatrix, 0);
            // Uploads boneCount matrices from boneMatrices.
            GLES20.glUniformMatrix4fv(uniforms.boneMatricesId, boneCount, false, mesh.boneMatrices, 0);
        }
        // Texture units restart for each object. The shadow map is bound first, so it gets a unit
        // before the material's textures.
        textures.resetTextureUnits();
        if (uniforms.useShadowMapUniforms && shadows) {
            GLTextures.bindTexture(shadowMapRenderer.getMap().getDepthTexture(),
                    textures.setTextureUnit(uniforms.shadowMapId, "shadowMap"));
        }
        uniforms.assign(this, object, material);

        state.initAttributes();
        program.attributes.assign(this, geometry, material);
        state.disableUnusedAttributes();
        ElementArrayBuffer indices = geometry.getIndices();
        // Indices are 16-bit, two bytes each.
        if (indices != null) bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices, 2);
        int mode = GLES20.GL_TRIANGLES;
        if (object instanceof Line) {
            mode = GLES20.GL_LINES;
            if (material instanceof LineMaterial) GLES20.glLineWidth(((LineMaterial) material).getLineWidth());
        } else if (material instanceof PointsMaterial && !(geometry instanceof InstancedGeometry)) {
            // Only non-instanced geometry switches to points; instanced geometry with a points
            // material stays as triangles.
            mode = GLES20.GL_POINTS;
        }
        // Indexed draws take a byte offset, so with 16-bit indices a first of 30 becomes 60.
        geometry.draw(this, mode, indices != null ? first * 2 : first, count);
        material.onPostRenderObject(object);
    }

    /**
     * Uses the program and sets what it reads that is the same for every object: the camera,
     * the lights, the fog and the shadow map.
     */
    private void useProgram(GLProgram program, Material material) {
        program.use();
        currentProgram = program;
        MaterialUniforms uniforms = program.uniforms;
        Camera camera = currentCamera;
        GLES20.glUniformMatrix4fv(uniforms.projectionMatrixId, 1, false, camera.projectionMatrix, 0);
        GLES20.glUniformMatrix4fv(uniforms.viewMatrixId, 1, false, camera.viewMatrix, 0);
        GLES20.glUniform3f(uniforms.cameraPositionId, cameraPosition.x, cameraPosition.y, cameraPosition.z);
        if (uniforms.useLightUniforms) {
            GLES20.glUniform3fv(uniforms.ambientLightColorId, 1, ambientLight, 0);
            assignLights(uniforms.directionalLight, directionalLights, directionalCount);
            assignLights(uniforms.hemisphereLight, hemisphereLights, hemisphereCount);
            assignLights(uniforms.spotLight, spotLights, spotCount);
        }
        if (uniforms.useFogUniforms) {
            // drawObject reuses the scene of the last drawFrame.
            Fog fog = currentScene != null ? currentScene.getFog() : null;
            ColorUtils.glUniformColor(uniforms.fogColorId, fog != null ? fog.getColor() : 0);
            // Without fog, the range starts at half of Float.MAX_VALUE and ends at
            // Float.MAX_VALUE, beyond any real distance.
            GLES20.glUniform2f(uniforms.fogRangeId, fog != null ? fog.getStart() : Float.MAX_VALUE / 2,
                    fog != null ? fog.getEnd() : Float.MAX_VALUE);
        }
        if (uniforms.useShadowMapUniforms && shadows) {
            GLES20.glUniformMatrix4fv(uniforms.shadowMatrixId, 1, false, shadowMapRenderer.matrix, 0);
            // The light's direction is its normalised world position, as for directional lights.
            shadowMapRenderer.light.getWorldPosition(vector).normalize();
            GLES20.glUniform3f(uniforms.shadowLightDirectionId, vector.x, vector.y, vector.z);
        }
        // Lets the uniform block set its own per-program values.
        uniforms.onProgramChanged(this, camera, material);
    }

    private static void assignLights(int[] locations, float[][] values, int count) {
        // Skipped when the program declares no such light or when there are none.
        if (locations == null || count == 0) return;
        for (int i = 0; i < locations.length; i++) {
            // Array length tells the uniform's width. With two lights, a colour array holds 6
            // floats and uses glUniform3fv; a cosine array holds 2 and uses glUniform1fv.
            if (values[i].length == count * 3) GLES20.glUniform3fv(locations[i], count, values[i], 0);
            else GLES20.glUniform1fv(locations[i], count, values[i], 0);
        }
    }

    /**
     * A unit square facing +z, the shape every sprite is drawn with.
     */
    private Geometry getSpriteGeometry() {
        // Built on first use, on the GL thread: two triangles without indices, with UVs from 0 to
        // 1.
        if (spriteGeometry == null) {
            spriteGeometry = new Geometry()
                    .setVertices(new float[]{-0.5f, -0.5f, 0, 0.5f, -0.5f, 0, 0.5f, 0.5f, 0, -0.5f, -0.5f, 0, 0.5f, 0.5f, 0, -0.5f, 0.5f, 0})
                    .setUVs(new float[]{0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1});
        }
        return spriteGeometry;
    }

    /**
     * Covers the view with the texture, repeated scale times across its height; an animated one
     * scrolls slowly.
     */
    private void drawBackground(TextureBackground background) {
        // The quad and its material are built once and reused for every texture background.
        if (backgroundQuad == null) {
            ShaderMaterial material = new ShaderMaterial("BackgroundMaterial");
            // The vertex shader ignores all matrices and places the quad at depth 1 with w 1, on
            // the far plane.
            material.setVertexShader(
                    "uniform vec4 offsetScale;",
                    "varying vec2 vUV;",
                    "void main() {",
                    "vUV = offsetScale.xy + uv * offsetScale.zw;",
                    "gl_Position = vec4(position.xy, 1.0, 1.0);",
                    "}");
            material.setFragmentShader(
                    "uniform sampler2D map;",
                    "varying vec2 vUV;",
                    "void main() {",
                    "gl_FragColor = texture2D(map, vUV);",
                    "}");
            material.addUniform("map", Uniform.Type.t);
            material.addUniform("offsetScale", Uniform.Type.v4, new Vector4());
            material.setDepthTest(false);
            material.setDepthWrite(false);
            backgroundQuad = new Quad(material);
            backgroundQuad.updateMatrix();
        }
        Texture texture = background.getTexture();
        // Grows by 0.02 per unit of clock delta and never resets.
        if (background.isAnimate()) backgroundScroll += clock.getDeltaTime() * 0.02f;
        ShaderMaterial material = (ShaderMaterial) backgroundQuad.getMaterial();
        material.uniform("map").value = texture;
        // This is the aspect of the bound target, or of the viewport on screen. With aspect 2 and
        // scale 1, u runs from 0 to 2 and v from 0 to 1, so the texture repeats twice across the
        // width and once down the height.
        float aspect = currentRenderTarget != null ? currentRenderTarget.getWidth() / (float) currentRenderTarget.getHeight() : viewport.aspect();
        ((Vector4) material.uniform("offsetScale").value).set(
                texture.offset.x + backgroundScroll * texture.scale.x, texture.offset.y + backgroundScroll * texture.scale.y,
                texture.scale.x * aspect, texture.scale.y);
        // Drawn through the normal path, so the material's own state, with no depth test or write,
        // applies.
        renderObject(backgroundQuad, material);
    }

    /**
     * Binds the target's framebuffer, or the screen's when it is null, and its viewport.
     */
    public void setRenderTarget(RenderTarget renderTarget) {
        currentRenderTarget = renderTarget;
        if (renderTarget == null) {
            // Framebuffer 0 is the surface; its viewport comes from onSurfaceChanged.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
        } else {
            renderTarget.bind();
            // Offscreen targets are always drawn at their full size.
            GLES20.glViewport(0, 0, renderTarget.getWidth(), renderTarget.getHeight());
        }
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
        // Location -1 means the program does not use the attribute.
        if (location == -1 || buffer == null || buffer.isEmpty()) {
            return;
        }
        // Four bytes per float.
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
            // All items share the buffer's stride, and each starts at its own offset within a
            // vertex.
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
        // This is the array's first use in the current context, so a buffer is generated and an
        // upload forced.
        if (id == null) {
            id = new int[1];
            GLES20.glGenBuffers(1, id, 0);
            bufferIds.put(array, id);
            array.setNeedsUpdate(true);
        }
        GLES20.glBindBuffer(target, id[0]);
        if (array.needsUpdate()) {
            // The lock is held during the upload, so threads that lock the array cannot change it
            // meanwhile.
            synchronized (array) {
                Buffer data = array.getBuffer();
                // glBufferData reads from the buffer's position, so the buffer is rewound first.
                data.position(0);
                // The size is in bytes: 300 floats at 4 bytes give 1200.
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
        Matrix4.multiplyMatrices(out, camera.projectionMatrix, camera.viewMatrix);
        // Clip space -1..1 to texture space 0..1.
        for (int i = 0; i < 16; i += 4) {
            // Each column gains its w entry and is halved. A point at clip x = -w maps to 0, and
            // one at x = w maps to w, which is 1 after the divide.
            out[i] = (out[i] + out[i + 3]) * 0.5f;
            out[i + 1] = (out[i + 1] + out[i + 3]) * 0.5f;
            out[i + 2] = (out[i + 2] + out[i + 3]) * 0.5f;
        }
    }

    public void readPixels(int x, int y, int width, int height, Bitmap bitmap) {
        readPixels(x, y, width, height, bitmap, false);
    }

    /**
     * Reads pixels of the bound framebuffer into the bitmap. GL stores rows bottom-up; the image
     * is flipped upright unless glRowOrder is set.
     */
    public void readPixels(int x, int y, int width, int height, Bitmap bitmap, boolean glRowOrder) {
        // A direct buffer with four RGBA bytes per pixel, filled by glReadPixels.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        if (!glRowOrder) {
            byte[] row = new byte[width * 4];
            byte[] other = new byte[width * 4];
            // Swaps rows from both ends towards the middle. Height 4 swaps row 0 with 3 and row 1
            // with 2; with an odd height the middle row stays.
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
        // copyPixelsFromBuffer reads from the buffer's position, so the buffer is rewound first.
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
    }

    /**
     * Frees the programs, buffers and textures this renderer created.
     */
    public void onDestroy() {
        // Must run on the GL thread with this renderer's context current.
        for (GLProgram program : programs.values()) {
            program.onDestroy();
        }
        programs.clear();
        for (int[] id : bufferIds.values()) {
            GLES20.glDeleteBuffers(1, id, 0);
        }
        bufferIds.clear();
        postProcessManager.onDestroy();
    }
}
