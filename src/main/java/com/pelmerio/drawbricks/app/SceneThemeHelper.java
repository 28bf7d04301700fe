/*
 * Builds a fixed list of five themes and tracks which one is current. requestUpdate swaps the
 * scene's background and retunes its hemisphere light to match. Choosing and applying are separate
 * steps: setCurrentSceneTheme only records the choice, and nothing changes on screen until
 * requestUpdate runs. The helper owns at most one sky mesh at a time. It keeps that mesh in
 * skyMesh so the next update can remove it, and animate turns it.
 */
package com.pelmerio.drawbricks.app;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows the scene themes and applies the current one to the main scene: a colour or a tiled
 * texture as the scene background, or a cube map, sky or starfield mesh around the camera, and
 * the theme's light colour and position on the scene's hemisphere light.
 */
public class SceneThemeHelper {
    private static final float SKY_RADIUS = 1000;

    private final MainActivity activity;
    private final SceneTheme[] sceneThemes;
    /**
     * Starts as the default theme. The id setter only ever assigns entries of sceneThemes, while
     * the object setter assigns whatever it is given.
     */
    private SceneTheme currentSceneTheme;
    private Mesh skyMesh;

    public SceneThemeHelper(MainActivity activity) {
        this.activity = activity;

        // "color-1" is the default theme: the light grey background MainActivity starts with.
        SceneTheme defaultTheme = theme("color-1", SceneTheme.Type.COLOR, 0xD3D3D3, null, 0xFFFFFF);
        SceneTheme starfield = theme("starfield-1", SceneTheme.Type.STARFIELD, 0, new int[]{0x000008, 0x0B0B2E, 0x000000}, 0x5060A0);
        try {
            starfield.materialProperties = new JSONObject().put("nebulaVisible", true)
                    .put("nebulaColors", new JSONArray().put("#5A2A82").put("#1E4D8C"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sceneThemes = new SceneTheme[]{defaultTheme,
                theme("texture-1", SceneTheme.Type.TEXTURE, 0, null, 0xFFFFFF),
                theme("cubemap-1", SceneTheme.Type.CUBEMAP, 0, null, 0xFFFFFF),
                theme("sky-1", SceneTheme.Type.SKY, 0xFFFFFF, new int[]{0xF0F4F8, 0x9CC8EE, 0x3E7CC4}, 0xFFF6E8),
                starfield};
        currentSceneTheme = defaultTheme;
    }

    /**
     * Every theme built here points at the one SceneUtils.lightPosition instance rather than a
     * copy, so changing that vector moves the light of every theme.
     */
    private static SceneTheme theme(String id, SceneTheme.Type type, int color, int[] colors, int lightColor) {
        SceneTheme sceneTheme = new SceneTheme();
        sceneTheme.id = id;
        sceneTheme.type = type;
        sceneTheme.color = color;
        sceneTheme.colors = colors;
        sceneTheme.lightColor = lightColor;
        sceneTheme.lightPosition = SceneUtils.lightPosition;
        return sceneTheme;
    }

    /**
     * The themes in display order, one of each type.
     */
    public SceneTheme[] getSceneThemes() {
        return sceneThemes;
    }

    public SceneTheme getCurrentSceneTheme() {
        return currentSceneTheme;
    }

    public void setCurrentSceneTheme(SceneTheme sceneTheme) {
        currentSceneTheme = sceneTheme;
    }

    /**
     * Selects the theme with this id. An unknown id leaves the current theme unchanged.
     */
    public void setCurrentSceneTheme(String id) {
        for (SceneTheme sceneTheme : sceneThemes) {
            if (sceneTheme.id.equals(id)) {
                currentSceneTheme = sceneTheme;
                return;
            }
        }
    }

    /**
     * Applies the current theme to the scene's background and light and redraws. The previous
     * theme's sky mesh and background texture are freed on the GL thread.
     */
    public void requestUpdate() {
        SceneTheme theme = currentSceneTheme;
        Scene scene = activity.getScene();
        // skyMesh is cleared here, so for a COLOR or TEXTURE theme it stays null and animate has
        // nothing to rotate.
        if (skyMesh != null) {
            scene.removeChild(skyMesh);
            activity.getGLView().queueEvent(skyMesh::onDestroy);
            skyMesh = null;
        }
        // Only a texture background owns GL data to release. The old background object itself is
        // replaced below by setBackground.
        Background old = scene.getBackground();
        if (old instanceof TextureBackground) {
            activity.getGLView().queueEvent(((TextureBackground) old).getTexture()::onDestroy);
        }

        if (theme.type == SceneTheme.Type.TEXTURE) {
            // The image is named after the theme id. For example, texture-1 reads
            // textures/scene_theme/texture-1.png.
            Texture texture = new Texture(activity, "textures/scene_theme/" + theme.id + ".png");
            texture.setWrapMode(WrapMode.REPEAT);
            scene.setBackground(new TextureBackground(texture));
        } else {
            // Only a COLOR theme uses its own colour here. CUBEMAP, SKY and STARFIELD themes put a
            // colour of 0 behind the sky mesh added next.
            scene.setBackground(new ColorBackground(theme.type == SceneTheme.Type.COLOR ? theme.color : 0));
            if (theme.type != SceneTheme.Type.COLOR) {
                skyMesh = createSkyMesh(theme);
                scene.addChild(skyMesh);
            }
        }

        // Only the scene's direct children are searched, so every top-level hemisphere light, such
        // as the one SceneUtils.createLights adds, gets the theme's colour and a copy of its
        // position. The copy keeps later light moves from altering the theme's vector.
        for (Object3D child : scene.getChildren()) {
            if (child instanceof HemisphereLight) {
                ((HemisphereLight) child).setColor(theme.lightColor);
                child.position.copy(theme.lightPosition);
            }
        }
        activity.render();
    }

    /**
     * A cube map box or a sky or starfield sphere that stays centred on the camera, drawn first
     * and behind everything.
     */
    private Mesh createSkyMesh(SceneTheme theme) {
        Geometry geometry;
        Material material;
        // The six faces are read from a folder named after the theme id. For example, the negative
        // X face of cubemap-1 is textures/scene_theme/cubemap-1/nx.png.
        if (theme.type == SceneTheme.Type.CUBEMAP) {
            String path = "textures/scene_theme/" + theme.id;
            CubeTexture cubeTexture = new CubeTexture();
            cubeTexture.setFlipX(true);
            cubeTexture.setImageNegativeX(activity, path + "/nx.png");
            cubeTexture.setImagePositiveX(activity, path + "/px.png");
            cubeTexture.setImageNegativeY(activity, path + "/ny.png");
            cubeTexture.setImagePositiveY(activity, path + "/py.png");
            cubeTexture.setImageNegativeZ(activity, path + "/nz.png");
            cubeTexture.setImagePositiveZ(activity, path + "/pz.png");
            geometry = new BoxGeometry(SKY_RADIUS, SKY_RADIUS, SKY_RADIUS);
            // The camera sits inside the box, so front faces are culled and only the inner faces
            // are drawn.
            material = new CubeMaterial(cubeTexture).setFaceCulling(Material.FaceCulling.FRONT);
        } else {
            // Stops spread evenly over [0.325, 0.675], as in the theme dialog's previews.
            float[] stops = new float[theme.colors.length];
            // For three colours, i = 0, 1 and 2 give stops of 0.325, 0.5 and 0.675. With a single
            // colour the float division is 0 / 0f, which gives NaN, so colors needs at least two
            // entries.
            for (int i = 0; i < stops.length; i++) {
                stops[i] = i / (stops.length - 1f) * 0.35f + 0.325f;
            }
            if (theme.type == SceneTheme.Type.SKY) {
                // Night mode follows the light colour. Lightness under 0.5 turns night mode on and
                // halves the sun's scale from 0.025 to 0.0125. sky-1's light 0xFFF6E8 is light, so
                // it gets day mode.
                boolean night = ColorUtils.getLightness(theme.lightColor) < 0.5f;
                SkyMaterial sky = new SkyMaterial(activity).setCloudScale(4f).setStarDistance(20).setNightMode(night)
                        .setSunPosition(theme.lightPosition).setSunScale(night ? 0.0125f : 0.025f).setColors(theme.colors, stops);
                sky.setColor(theme.color);
                material = sky;
            } else {
                StarfieldMaterial starfield = new StarfieldMaterial(activity).setStarDistance(20).setColors(theme.colors, stops);
                // With no materialProperties the material keeps its own nebula defaults. With
                // them, a missing nebulaVisible key counts as false.
                JSONObject properties = theme.materialProperties;
                if (properties != null) {
                    starfield.setNebulaVisible(properties.optBoolean("nebulaVisible", false));
                    JSONArray nebulaColors = properties.optJSONArray("nebulaColors");
                    if (nebulaColors != null) {
                        // Only the first two entries are used. Both must be strings that
                        // Color.parseColor accepts, such as "#5A2A82", or parseColor throws.
                        starfield.setNebulaColors(Color.parseColor(nebulaColors.optString(0)), Color.parseColor(nebulaColors.optString(1)));
                    }
                }
                material = starfield;
            }
            geometry = new SphereGeometry(SKY_RADIUS, 32, 16);
            material.setFaceCulling(Material.FaceCulling.NONE);
        }
        geometry.normals.clear();
        // Depth test and depth write are both off, and the render order below is the lowest
        // possible. Together these make the sky draw first and leave the depth buffer untouched,
        // so every later object draws over it.
        material.setDepthTest(false);
        material.setDepthWrite(false);

        Mesh mesh = new Mesh(geometry, material) {
            @Override
            public void updateMatrix() {
                Camera camera = activity.getRenderer().getCamera();
                if (camera != null) position.copy(camera.position);
                super.updateMatrix();
            }
        };
        mesh.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
        mesh.setRenderOrder(Integer.MIN_VALUE);
        return mesh;
    }

    /**
     * Advances the theme's animated background by delta seconds: the sky turns slowly. Colour
     * and texture themes don't move.
     */
    public void animate(float delta) {
        Mesh mesh = skyMesh;
        // Reads a local copy, so a concurrent requestUpdate clearing skyMesh can't null it between
        // the check and the call. At 60 frames per second, delta is about 0.0167, so each frame
        // turns the mesh about 0.000167 around Y.
        if (mesh != null) mesh.rotateY(delta * 0.01f);
    }
}
