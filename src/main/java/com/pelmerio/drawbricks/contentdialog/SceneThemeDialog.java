/*
 * Shows the scene themes as a grid of tiles, five per row, and saves the theme the user taps.
 * COLOR and TEXTURE tiles are filled in at once. Every other tile gets a placeholder image and
 * carries its SceneTheme as the view tag. loadImageViews then draws each tagged theme on a
 * background thread into a 128 by 128 offscreen buffer and posts the bitmap back to the UI thread.
 * A click stores the theme id under "scene_theme" in the default shared preferences, makes it the
 * helper's current theme, requests an update and closes the dialog.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.GLPixelBuffer;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneTheme;
import com.pelmerio.drawbricks.app.SceneThemeHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public class SceneThemeDialog extends ContentDialog {

    /**
     * Supplies the theme list and the current selection, and receives the newly chosen theme on
     * click.
     */
    private final SceneThemeHelper sceneThemeHelper;

    public SceneThemeDialog(AppCompatActivity activity, SceneThemeHelper sceneThemeHelper) {
        super(activity, R.layout.scene_theme_dialog);
        this.sceneThemeHelper = sceneThemeHelper;
    }

    // Renders a preview of each scene theme offscreen and sets it on its image view
    private void loadImageViews(ArrayList<ImageView> imageViews) {
        // All GL setup, rendering and teardown happen on this one thread, while the image views
        // are touched only inside runOnUiThread.
        new Thread(() -> {
            GLPixelBuffer pixelBuffer = new GLPixelBuffer(128, 128);

            GLRenderer renderer = new GLRenderer(activity);
            Scene scene = renderer.getScene();

            // An aspect ratio of 1 matches the square 128 by 128 buffer.
            Camera camera = new PerspectiveCamera(65f, 1f, 0.1f, 10f);
            renderer.setCamera(camera);

            // Attaching the renderer lets generateBitmap draw this renderer's scene through this
            // camera.
            pixelBuffer.setRenderer(renderer);

            for (ImageView imageView : imageViews) {
                // One scene and one camera are reused for every tile, so the previous sky mesh is
                // removed and the camera rotation reset before each render. Otherwise the
                // rotations would add up.
                scene.removeAllChildren();
                camera.quaternion.identity();

                // create tagged only themes that are neither COLOR nor TEXTURE, so every view in
                // the list carries a SceneTheme here.
                SceneTheme sceneTheme = (SceneTheme) imageView.getTag();
                Mesh skyMesh;

                if (sceneTheme.type == SceneTheme.Type.CUBEMAP) {
                    // If this asset path is a directory, it holds six PNG faces. Otherwise the
                    // cube map is read from a ".pkmd" file of the same name.
                    String filePath = "textures/scene_theme/" + sceneTheme.id;
                    CubeTexture cubeTexture;

                    if (FileUtils.isDirectory(activity, filePath)) {
                        cubeTexture = new CubeTexture();
                        cubeTexture.setFlipX(true);
                        cubeTexture.setImageNegativeX(activity, filePath + "/nx.png");
                        cubeTexture.setImagePositiveX(activity, filePath + "/px.png");
                        cubeTexture.setImageNegativeY(activity, filePath + "/ny.png");
                        cubeTexture.setImagePositiveY(activity, filePath + "/py.png");
                        cubeTexture.setImageNegativeZ(activity, filePath + "/nz.png");
                        cubeTexture.setImagePositiveZ(activity, filePath + "/pz.png");
                    } else {
                        cubeTexture = CompressedCubeTexture.createFromDeflatedFile(activity, filePath + ".pkmd");
                    }

                    BoxGeometry boxGeometry = new BoxGeometry(1, 1, 1);
                    boxGeometry.normals.clear();

                    CubeMaterial cubeMaterial = new CubeMaterial(cubeTexture);
                    // The camera sits inside the unit box, so culling front faces leaves the inner
                    // faces visible. With depth test and write off, the sky draws no matter what
                    // depth it has.
                    cubeMaterial.setFaceCulling(Material.FaceCulling.FRONT);
                    cubeMaterial.setDepthTest(false);
                    cubeMaterial.setDepthWrite(false);

                    skyMesh = new Mesh(boxGeometry, cubeMaterial);
                    // The camera turns half a turn (π radians) about Y before the capture.
                    camera.rotateY((float) Math.PI);
                } else {
                    // The gradient stops are spread evenly from 0.325 to 0.675. For example, three
                    // colors give stops of 0.325, 0.5 and 0.675.
                    int colorsSize = sceneTheme.colors.length;
                    float[] colorsStops = new float[colorsSize];

                    float colorOffset = 0.325f;
                    float distribution = 0.35f;

                    for (int i = 0; i < colorsSize; i++) {
                        colorsStops[i] = (((float) i) / (colorsSize - 1)) * distribution + colorOffset;
                    }

                    ShaderMaterial shaderMaterial = null;

                    if (sceneTheme.type == SceneTheme.Type.SKY) {
                        // If the light color's lightness is below 0.5, night mode is turned on and
                        // the sun scale is halved, from 0.025 to 0.0125.
                        float lightness = ColorUtils.getLightness(sceneTheme.lightColor);

                        SkyMaterial skyMaterial = new SkyMaterial(activity);
                        skyMaterial.setCloudScale(4f);
                        skyMaterial.setStarDistance(20);
                        skyMaterial.setNightMode(lightness < 0.5f);
                        skyMaterial.setSunPosition(sceneTheme.lightPosition);
                        skyMaterial.setColor(sceneTheme.color);
                        skyMaterial.setSunScale(lightness < 0.5f ? 0.0125f : 0.025f);
                        skyMaterial.setColors(sceneTheme.colors, colorsStops);

                        shaderMaterial = skyMaterial;
                    } else if (sceneTheme.type == SceneTheme.Type.STARFIELD) {
                        StarfieldMaterial starfieldMaterial = new StarfieldMaterial(activity);
                        starfieldMaterial.setStarDistance(20);
                        starfieldMaterial.setColors(sceneTheme.colors, colorsStops);

                        // materialProperties is optional JSON. nebulaVisible defaults to false,
                        // and only the first two nebulaColors entries are parsed, as color
                        // strings.
                        if (sceneTheme.materialProperties != null) {
                            starfieldMaterial.setNebulaVisible(sceneTheme.materialProperties.optBoolean("nebulaVisible", false));

                            JSONArray nebulaColorsJSON = sceneTheme.materialProperties.optJSONArray("nebulaColors");

                            if (nebulaColorsJSON != null) {
                                starfieldMaterial.setNebulaColors(
                                    Color.parseColor(nebulaColorsJSON.optString(0)),
                                    Color.parseColor(nebulaColorsJSON.optString(1))
                                );
                            }
                        }

                        shaderMaterial = starfieldMaterial;
                    }

                    // Like the box, the unit sphere surrounds the camera and is seen from inside.
                    SphereGeometry sphereGeometry = new SphereGeometry(1f, 64, 64);
                    sphereGeometry.normals.clear();

                    skyMesh = new Mesh(sphereGeometry, shaderMaterial);
                    // Sphere themes are shot from a fixed -110 degree turn about Y.
                    camera.rotateY(Mathf.toRadians(-110f));
                }

                // Frustum culling is turned off so the mesh enclosing the camera is drawn without
                // being tested against the view frustum.
                skyMesh.setFrustumCulling(Object3D.FrustumCulling.DISABLED);
                scene.addChild(skyMesh);

                // One frame is rendered and read back for this theme.
                Bitmap screenshot = pixelBuffer.generateBitmap();

                // onDestroy is called on each child after the capture, before the next pass
                // removes them from the scene.
                for (Object3D child : scene.getChildren()) {
                    child.onDestroy();
                }

                // Clearing the tag once the bitmap is shown marks the tile as rendered.
                activity.runOnUiThread(() -> {
                    imageView.setImageBitmap(screenshot);
                    imageView.setTag(null);
                });
            }

            // Teardown runs after the last tile, on the same thread that created the renderer and
            // buffer.
            renderer.onDestroy();
            pixelBuffer.onDestroy();
        }).start();
    }

    @Override
    public void create() {
        // The preferences object is captured by each tile's click listener to store the chosen id.
        SceneTheme[] sceneThemes = sceneThemeHelper.getSceneThemes();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        LinearLayout linearLayoutList = findViewById(R.id.LLContentList);
        LayoutInflater inflater = LayoutInflater.from(activity);

        ArrayList<ImageView> imageViews = new ArrayList<>();
        LinearLayout linearLayout = null;

        // One params object is shared by every row, and each row wraps its content.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int itemsPerRow = 5;
        int tileCount = 0;

        for (SceneTheme sceneTheme : sceneThemes) {
            // tileCount counts the tiles added so far, and a new row starts at 0, 5, 10 and so on.
            // The first pass always creates a row, so linearLayout is never null when the view is
            // added to it.
            if (tileCount % itemsPerRow == 0) {
                linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayoutList.addView(linearLayout, linearLayoutParams);
            }

            tileCount++;

            // The view is inflated against the list for its layout params but not attached. It is
            // added to the current row at the end of the loop.
            View view = inflater.inflate(R.layout.scene_theme_list_item, linearLayoutList, false);
            ImageView imageView = view.findViewById(R.id.ImageView);

            // COLOR and TEXTURE previews are set right away, and any other type is queued for
            // offscreen rendering.
            if (sceneTheme.type == SceneTheme.Type.COLOR) {
                imageView.setBackgroundColor(sceneTheme.color);
            } else if (sceneTheme.type == SceneTheme.Type.TEXTURE) {
                Bitmap bitmap = ImageUtils.getBitmapFromAsset(activity, "textures/scene_theme/" + sceneTheme.id + ".png");
                imageView.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
            } else {
                imageView.setImageResource(R.drawable.unknown);
                imageView.setTag(sceneTheme);
                imageViews.add(imageView);
            }

            // Themes are compared by reference to the helper's current one, so only that tile
            // shows the selected marker.
            if (sceneThemeHelper.getCurrentSceneTheme() == sceneTheme) {
                view.findViewById(R.id.IVSelected).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.IVSelected).setVisibility(View.GONE);
            }

            view.setClickable(true);
            view.setFocusable(true);

            view.setOnClickListener(view2 -> {
                // apply() writes the preference without blocking the click handler.
                preferences.edit().putString("scene_theme", sceneTheme.id).apply();

                sceneThemeHelper.setCurrentSceneTheme(sceneTheme);
                sceneThemeHelper.requestUpdate();

                dismiss();
            });

            linearLayout.addView(view);
        }

        // Rendering starts only after every tile has been built and tagged.
        loadImageViews(imageViews);
    }
}
