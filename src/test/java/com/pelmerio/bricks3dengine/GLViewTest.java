/*
 * Robolectric tests of the engine's views and renderer. Some show a GLView or GLTextureView, which
 * the two shadows give a surface and a GL thread, and wait on a latch for a frame drawn on that
 * thread; others call GLRenderer's surface callbacks and drawFrame on the test thread. They check
 * that every material gets a shader program and equal materials share one, culling by cull
 * distance, rebuilding of programs after a material changes, MultiMaterial's face groups, arc
 * geometry free of NaN, captured bitmap sizes, and drawing into a texture view.
 */
package com.pelmerio.bricks3dengine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.SpotLight;
import com.pelmerio.bricks3dengine.material.CameraFadeMaterial;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.material.NormalMaterial;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.postprocessing.EdgeDetectionPass;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.postprocessing.SSAOPass;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLProgram;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.ShadowMapRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GLViewTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own activity and camera;
     * the camera's viewport width is checked afterwards to show the renderer sized it to the
     * surface.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PerspectiveCamera camera = new PerspectiveCamera(45, 2, 1, 1000);

    /**
     * Shows the view at 200 x 100 pixels, drawing on request through the camera.
     */
    private GLView show(GLView view) {
        // On request only, so frames come from drawFrame's requestRender and not from the GL
        // thread's 16 ms timer.
        view.setRenderContinuously(false);
        view.getRenderer().setCamera(camera);
        view.init();
        activity.setContentView(view, new LinearLayout.LayoutParams(200, 100));
        // Idling the main looper runs the layout, giving the view the 200 x 100 size that the GL
        // thread polls for before creating its surface.
        shadowOf(getMainLooper()).idle();
        return view;
    }

    private static void drawFrame(GLRenderer renderer, Runnable requestRender) throws InterruptedException {
        // The callback is registered before the request, so the frame cannot finish before anyone
        // counts the latch down; the 20 second timeout fails the test instead of hanging it.
        CountDownLatch drawn = new CountDownLatch(1);
        renderer.runOnEndDrawFrame(drawn::countDown);
        requestRender.run();
        assertTrue("a frame is drawn", drawn.await(20, TimeUnit.SECONDS));
    }

    private static Texture texture() {
        // A blank 4 x 4 bitmap, enough for a texture to upload.
        return new Texture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void drawsMeshesLinesAndSpritesOfEveryMaterialAndBuildsEachProgramOnce() throws Exception {
        // The camera sits above and in front of the origin, looking at the grid that add lays out
        // there.
        camera.position.set(0, 60, 300);
        camera.lookAt(new Vector3());
        GLView view = new GLView(activity);
        GLRenderer renderer = view.getRenderer();
        Scene scene = renderer.getScene();
        scene.setFog(new Fog(0xFFFFFF, 500, 800));
        scene.setBackground(new TextureBackground(texture()).setAnimate(true));
        DirectionalLight sun = new DirectionalLight(0xFFFFFF, 0.8f);
        sun.position.set(100, 200, 50);
        scene.addChild(sun);
        scene.addChild(new AmbientLight(0x404040));
        scene.addChild(new HemisphereLight(0xFFFFFF, 0x000000, 0.5f));
        scene.addChild(new SpotLight(0xFFFF00, 1));
        renderer.setShadowMapRenderer(new ShadowMapRenderer(sun, 400, 1, 1000));

        MeshMaterial textured = new MeshMaterial(texture());
        textured.setTextureCombine(Material.TextureCombine.MIX);
        MeshPhongMaterial phong = new MeshPhongMaterial(texture());
        phong.setNormalTexture(texture());
        phong.setEnvironmentTexture(cubeTexture());
        MeshLambertMaterial lambert = new MeshLambertMaterial(0xFF0000), otherLambert = new MeshLambertMaterial(0x00FF00);
        MeshGouraudMaterial gouraud = new MeshGouraudMaterial(0x0000FF);
        gouraud.setColors(0xFF0000, 0x00FF00);
        CameraFadeMaterial fade = new CameraFadeMaterial().setMaxDistance(400);
        fade.setTexture(texture());
        fade.setFog(true);
        CubeMaterial floor = new CubeMaterial(Side.UP).setBaseColor(0x333333);
        floor.setTexture(texture());
        SkyMaterial sky = new SkyMaterial(activity).setSunPosition(new Vector3(0, 1, 1)).setNightMode(true)
                .setColors(new int[]{0x0000FF, 0xFFFFFF}, new float[]{0.3f, 0.7f});
        StarfieldMaterial stars = new StarfieldMaterial(activity).setNebulaVisible(true).setNebulaColors(0xFF00FF, 0x00FFFF);
        // Copied into an ArrayList because List.of is immutable and the materials of later objects
        // are appended.
        List<Material> materials = new ArrayList<>(List.of(textured, phong, lambert, otherLambert, gouraud, fade, floor,
                new CubeMaterial(cubeTexture()), sky, stars, new NormalMaterial(), new MaskMaterial(), new ShaderMaterial("Plain")));
        for (int i = 0; i < materials.size(); i++) {
            // Meshes of this list take grid slots 0 to 12 in material order and are put on layer
            // 29.
            add(scene, new Mesh(new BoxGeometry(10, 10, 10), materials.get(i)), i).layers.set(29);
        }

        Geometry boneGeometry = new BoxGeometry(10, 10, 10).setBones(new Bone());
        // Skin index 0 ties every vertex to the single bone.
        boneGeometry.setSkinIndices(0f);
        MeshGouraudMaterial skinned = new MeshGouraudMaterial(0xFFFFFF);
        add(scene, new SkinnedMesh(boneGeometry, skinned), 0);
        Geometry grouped = new BoxGeometry(10, 10, 10).setGroups(0);
        MultiMaterial multi = new MultiMaterial();
        // The two materials take consecutive ranges of 18 from 0 and from 18, under group indices
        // 0 and 1.
        multi.add(new MeshLambertMaterial(0xFFFF00), 0, 0, 18);
        multi.add(new MeshPhongMaterial(0xFF00FF), 1, 18, 18);
        add(scene, new Mesh(grouped, multi), 1);
        InstancedMeshMaterial bricks = new InstancedMeshMaterial().setShading(Material.Shading.GOURAUD);
        InstancedMesh instanced = new InstancedMesh(new InstancedGeometry(new BoxGeometry(10, 10, 10)), bricks);
        // The id of the added instance, kept so the outline pass can select that instance alone.
        int instanceId = instanced.addSubMesh(0xFF0000, new Vector3(0, 20, 0), new Quaternion(), new Vector3(1, 1, 1));
        InstancedMeshMaterial tiles = new InstancedMeshMaterial().setShading(Material.Shading.PHONG);
        tiles.setTexture(texture());
        tiles.setTileRepeat(true);
        InstancedMesh tiled = new InstancedMesh(new InstancedGeometry(new BoxGeometry(10, 10, 10)), tiles);
        tiled.addSubMesh(new Vector2(0.25f, 0), new Vector3(0, -20, 0), new Quaternion(), new Vector3(1, 1, 1));
        scene.addChild(instanced);
        scene.addChild(tiled);

        LineMaterial lineMaterial = new LineMaterial(0x00FF00, 2), dashed = new LineMaterial(0xFF0000).setDashedLine(true);
        scene.addChild(new Line(new Vector3(-50, 0, 0), new Vector3(50, 0, 0), lineMaterial));
        scene.addChild(new Line(new float[]{0, 0, 0, 0, 50, 0, 0, 50, 0, 50, 50, 0}, dashed));
        GLCanvas canvas = new GLCanvas(32, 32);
        canvas.clear(0);
        canvas.drawCircle(16, 16, 16);
        SpriteMaterial label = new SpriteMaterial(canvas.getRenderTarget()), arrow = new SpriteMaterial(texture());
        add(scene, new Sprite(label).setWidth(20).setHeight(20), 2);
        add(scene, new Sprite(arrow).setDirection(new Vector3(1, 0, 0)).setFixedSize(true).setWidth(30), 3);
        PointsMaterial points = new PointsMaterial(texture());
        ParticleMaterial particles = new ParticleMaterial();
        particles.textures[0] = texture();
        scene.addChild(new Mesh(new Geometry().setVertices(new float[]{0, 0, 0, 10, 10, 10}), points));
        scene.addChild(new Mesh(new Geometry().setVertices(new float[]{0, 0, 0}), particles));
        // Appended after the objects are built, so both program loops below cover the materials of
        // skinned, instanced, line, sprite, point and particle objects too.
        materials.addAll(List.of(skinned, bricks, tiles, lineMaterial, dashed, label, arrow, points, particles));

        OutlinePass outline = new OutlinePass(true);
        // The four lights are children 0 to 3 and the material meshes follow from 4, so child 6 is
        // the red Lambert mesh.
        outline.addSelectedObject(scene.getChildAt(6), 0xFFFF00);
        outline.addSelectedObject(instanced, instanceId, 0xFF00FF);
        renderer.getPostProcessManager().addPass(outline);
        renderer.getPostProcessManager().addPass(new EdgeDetectionPass());
        renderer.getPostProcessManager().addPass(new SSAOPass(8));

        show(view);
        // Programs are built during the first frame, so every material should have one once it is
        // drawn.
        drawFrame(renderer, view::requestRender);
        List<GLProgram> programs = new ArrayList<>();
        for (Material material : materials) {
            assertNotNull(material.getClass().getSimpleName() + " has a program", material._program);
            programs.add(material._program);
        }
        // Two Lambert materials differing only in colour share one program, while the bone, the
        // shading model and the texture each call for a separate one.
        assertSame(lambert._program, otherLambert._program);
        assertNotSame(lambert._program, gouraud._program);
        assertNotSame(gouraud._program, skinned._program);
        assertNotSame(bricks._program, tiles._program);
        // The camera's viewport was sized from the 200 x 100 layout.
        assertEquals(200, camera.viewport.width);

        // A second frame must reuse every program rather than build it again.
        drawFrame(renderer, view::requestRender);
        for (int i = 0; i < materials.size(); i++) {
            assertSame(programs.get(i), materials.get(i)._program);
        }
    }

    private CompressedCubeTexture cubeTexture() {
        CompressedCubeTexture texture = new CompressedCubeTexture();
        String path = "textures/cube_reflection/";
        texture.setImagePositiveX(activity, path + "px.pkm");
        texture.setImageNegativeX(activity, path + "nx.pkm");
        texture.setImagePositiveY(activity, path + "py.pkm");
        texture.setImageNegativeY(activity, path + "ny.pkm");
        texture.setImagePositiveZ(activity, path + "pz.pkm");
        texture.setImageNegativeZ(activity, path + "nz.pkm");
        return texture;
    }

    private static Object3D add(Scene scene, Object3D object, int index) {
        // Lays objects out in rows of 5, 30 apart: index 0 goes to (-60, -30) and index 7 to (0,
        // 0).
        object.position.set(index % 5 * 30 - 60, index / 5 * 30 - 30, 0);
        scene.addChild(object);
        return object;
    }

    @Test
    public void drawsNothingBeyondTheCullDistanceOfTheObjectsFrustum() {
        // A bare renderer driven on the test thread, with a 100 x 50 surface and no view.
        GLRenderer renderer = new GLRenderer(activity);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 100, 50);
        // Frustum 1 gets a cull distance of 100, so meshes on cull index 1 further away are
        // skipped while those on index 0 are limited by the far plane only.
        renderer.addCullDistance(100);
        List<Object3D> drawn = new ArrayList<>();
        // Records every object in the order it is drawn.
        MeshMaterial material = new MeshMaterial() {
            @Override
            public Material onPreRenderObject(Object3D object) {
                drawn.add(object);
                return this;
            }
        };
        Scene scene = new Scene();
        Object3D near = mesh(scene, material, -50, 1);
        Object3D beyondCullDistance = mesh(scene, material, -500, 1);
        Object3D withinFarPlane = mesh(scene, material, -500, 0);
        // Neither the mesh on index 0 past the far plane nor the one at z 50 appears in the
        // expected list.
        mesh(scene, material, -2000, 0);
        mesh(scene, material, 50, 0);
        // With culling disabled, the mesh is drawn although it lies beyond both the cull distance
        // and the far plane.
        Object3D notCulled = mesh(scene, material, -2000, 1).setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        Object3D boxCulled = mesh(scene, material, -500, 1).setFrustumCulling(Object3D.FrustumCulling.BOUNDING_BOX);

        renderer.drawFrame(scene, camera, null);
        // Drawn objects come in the order they were added to the scene.
        assertEquals(List.of(near, withinFarPlane, notCulled), drawn);
        assertEquals(100, camera.viewport.width);

        drawn.clear();
        // Raising frustum 1's distance to 600 brings both meshes at -500 on index 1 into the
        // frame, bounding box culling included.
        renderer.getFrustumAt(1).setCullDistance(600);
        renderer.drawFrame(scene, camera, null);
        assertEquals(List.of(near, beyondCullDistance, withinFarPlane, notCulled, boxCulled), drawn);
    }

    @Test
    public void rebuildsTheProgramOfAMaterialChangedAfterItsFirstFrameAndReleasesItsTextures() {
        GLRenderer renderer = new GLRenderer(activity);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 100, 50);
        Scene scene = new Scene();
        MeshLambertMaterial colored = new MeshLambertMaterial(0xFF0000);
        MeshPhongMaterial phong = new MeshPhongMaterial(texture());
        PointsMaterial points = new PointsMaterial(0xFFFFFF);
        List<Material> materials = List.of(colored, phong, points);
        // All three meshes at z -50 lie well within reach, so each material is drawn and gets a
        // program.
        for (Material material : materials) mesh(scene, material, -50, 0);
        renderer.drawFrame(scene, camera, null);
        List<GLProgram> programs = new ArrayList<>();
        for (Material material : materials) programs.add(material._program);

        // Setting the style a material already has keeps the recompilation its colours asked for.
        colored.setColors(0xFF0000, 0x00FF00);
        colored.setTransparent(false);
        phong.setEnvironmentTexture(cubeTexture());
        points.setTexture(texture());
        renderer.drawFrame(scene, camera, null);
        for (int i = 0; i < materials.size(); i++) {
            // The material's hash is the failure message, showing which one kept its old program.
            assertNotSame(materials.get(i).hashValue(), programs.get(i), materials.get(i)._program);
        }

        // Both textures have GL ids from being uploaded in the last frame, and onDestroy sets both
        // back to 0.
        assertNotEquals(0, phong.getTexture().id);
        assertNotEquals(0, phong.getEnvironmentTexture().id);
        phong.onDestroy();
        assertEquals(0, phong.getTexture().id);
        assertEquals(0, phong.getEnvironmentTexture().id);
    }

    @Test
    public void groupsEachRunOfFacesOfOneIndexUnderItsMaterial() {
        Material red = new MeshLambertMaterial(0xFF0000), green = new MeshLambertMaterial(0x00FF00);
        // Face indices 0, 0, 1, 1, 0 make three runs: faces 0 to 1 under red, 2 to 3 under green,
        // and face 4 under red again.
        MultiMaterial multi = MultiMaterial.createFromGeometry(new Geometry().setGroups(new float[]{0, 0, 1, 1, 0}), red, green);
        List<String> groups = new ArrayList<>();
        for (MultiMaterial.Group group : multi.getGroups()) {
            groups.add(group.index + ":" + group.drawStart + "+" + group.drawCount + (group.material == red ? " red" : " green"));
        }
        // Each entry reads index, first face, face count and material.
        assertEquals(List.of("0:0+2 red", "1:2+2 green", "0:4+1 red"), groups);
    }

    @Test
    public void drawsAnArcOfLessThanAQuarterTurnAtRealPoints() {
        List<Float> points = new ArrayList<>();
        // Collects every value of every vertex buffer bound, which here are the arc's points.
        GLRenderer renderer = new GLRenderer(activity) {
            @Override
            public void bindVertexAttribute(int location, FloatArrayBuffer buffer) {
                for (float value : buffer.array(0, buffer.count())) points.add(value);
                super.bindVertexAttribute(location, buffer);
            }
        };
        renderer.onSurfaceCreated(null, null);
        GLCanvas canvas = new GLCanvas(32, 32);
        // An arc of an eighth of a turn, radius 16, about the canvas centre.
        canvas.drawArc(16, 16, 16, 0, (float) Math.PI / 4);
        canvas.render(renderer);
        assertFalse(points.isEmpty());
        // Float.equals treats NaN as equal to NaN, so contains finds a boxed NaN.
        assertFalse(points.toString(), points.contains(Float.NaN));
    }

    private static Object3D mesh(Scene scene, Material material, float z, int cullDistanceIndex) {
        Mesh mesh = new Mesh(new SphereGeometry(5), material);
        mesh.position.z = z;
        // The cull distance index selects the frustum whose cull distance applies to this mesh.
        mesh.setCullDistanceIndex(cullDistanceIndex);
        scene.addChild(mesh);
        return mesh;
    }

    @Test
    public void generatesBitmapsOfTheAskedSize() {
        GLView view = show(new GLView(activity));
        // An explicit size wins; without one the bitmap takes the view's 200 x 100 from show.
        Bitmap bitmap = view.generateBitmap(64, 32);
        assertEquals(64, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
        bitmap = view.generateBitmap();
        assertEquals(200, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
    }

    @Test
    public void textureViewDrawsOnRequestOnItsOwnThread() throws Exception {
        // GLTextureView gets its surface from the TextureView shadow once layout gives it a size.
        GLTextureView view = new GLTextureView(activity);
        GLRenderer renderer = view.getRenderer();
        renderer.setCamera(camera);
        renderer.getScene().addChild(new Mesh(new BoxGeometry(10, 10, 10), new MeshLambertMaterial(0xFF0000)));
        view.init();
        activity.setContentView(view, new LinearLayout.LayoutParams(80, 60));
        shadowOf(getMainLooper()).idle();
        drawFrame(renderer, view::requestRender);
        // The renderer's viewport follows the 80 x 60 layout.
        assertEquals(80, renderer.viewport.width);
        assertEquals(60, renderer.viewport.height);
    }
}
