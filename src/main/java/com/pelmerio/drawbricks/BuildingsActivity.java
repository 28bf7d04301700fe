package com.pelmerio.drawbricks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.drawbricks.app.PreloaderDialog;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.building.BuildingAdapter;
import com.pelmerio.drawbricks.contentdialog.StageSelectDialog;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists catalogue entries in a grid. The selected entry is built into container, and the camera
 * orbits its center, either by itself or by a horizontal drag.
 */
public class BuildingsActivity extends BaseActivity implements View.OnTouchListener,
        GLRenderer.OnSurfaceChangedListener, GLRenderer.OnDrawFrameListener {
    private PerspectiveCamera camera;
    private Scene scene;

    private boolean initialized = false;
    private final Box3 boundingBox = new Box3();
    private final Vector3 center = new Vector3();
    private final Object3D container = new Object3D();
    private float currentRotation;
    private float startRotation;
    private float cameraRadius;

    private float prevTouchX;
    /**
     * -1 means nothing has been loaded yet. Whenever this differs from the adapter's selection,
     * the next frame with no load running starts a load.
     */
    private int selectedPosition = -1;
    private float elapsedTime = 0;
    private PieceHelper pieceHelper;
    private BuildingAdapter adapter;
    private SharedPreferences preferences;
    private boolean autoRotation = true;
    /**
     * Set on the GL thread when a load starts and cleared on the worker thread when it ends. While
     * it is set, new loads are skipped and the container stays hidden.
     */
    private volatile boolean loadingBuilding = false;
    private final PreloaderDialog preloaderDialog = new PreloaderDialog(this, true);
    private boolean premiumPack1Purchased = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.buildings_activity);

        Intent intent = getIntent();
        // Both purchase flags default to false when the launching intent lacks them, which means
        // ads are shown and premium buildings cannot be built.
        premiumPack1Purchased = intent.getBooleanExtra("premium_pack_1_purchased", false);

        if (intent.getBooleanExtra("no_ads_purchased", false)) {
            findViewById(R.id.LLAdContainer).setVisibility(View.GONE);
        } else {
            AdView adView = findViewById(R.id.AdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        pieceHelper = new PieceHelper(this);
        pieceHelper.setUseInstancedMesh(true);
        pieceHelper.setScene(container);

        JSONArray jsonArray = FileUtils.readJSONArrayFile(this, R.raw.buildings);

        adapter = new BuildingAdapter(this, jsonArray);
        // The chosen category is kept under "building_category" and defaults to "all".
        adapter.setSelectedCategory(preferences.getString("building_category", "all"));
        loadComboBox(jsonArray);

        final GridView gridView = findViewById(R.id.GridView);
        gridView.setAdapter(adapter);
        // Cell views are kept for this one refresh. The posted call turns clearing back on after
        // the grid has handled the change.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            adapter.setSelectedPosition(position);
            adapter.setClearViews(false);
            adapter.notifyDataSetChanged();
            gridView.post(() -> adapter.setClearViews(true));
        });

        glView = findViewById(R.id.GLView);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);
        renderer = glView.getRenderer();
        renderer.setClearColor(0xFFFFFFFF);

        scene = renderer.getScene();
        scene.addChild(container);

        Texture texture = new Texture(this, R.drawable.brick_background);
        texture.setWrapMode(WrapMode.REPEAT);
        texture.scale.set(12);
        TextureBackground background = new TextureBackground(texture);
        background.setAnimate(true);
        scene.setBackground(background);

        glView.setOnTouchListener(this);
        renderer.setOnDrawFrameListener(this);
        renderer.setOnSurfaceChangedListener(this);
        glView.init();
    }

    /**
     * Counts entries per category for the dropdown labels. An entry whose "category" cannot be
     * read is logged and left out of every count.
     */
    private void loadComboBox(JSONArray jsonArray) {
        ArrayAssoc<Integer> categories = new ArrayAssoc<>();

        for (int i = 0, l = jsonArray.length(); i < l; i++) {
            try {
                String category = jsonArray.getJSONObject(i).getString("category");

                if (!categories.containsKey(category)) {
                    categories.put(category, 0);
                }

                categories.put(category, categories.get(category) + 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ComboBox comboBox = findViewById(R.id.CBCategory);
        comboBox.setDropdownHeight(230);
        comboBox.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(
                        getString(R.string.category_all),
                        "all",
                        getString(R.string.category)
                ),
                new ComboBox.DropdownItem(
                        getString(R.string.category_building) + " (" + categories.get("building") + ")",
                        "building"
                ),
                new ComboBox.DropdownItem(
                        getString(R.string.category_vehicle) + " (" + categories.get("vehicle") + ")",
                        "vehicle"
                ),
                new ComboBox.DropdownItem(
                        getString(R.string.category_character) + " (" + categories.get("character") + ")",
                        "character"
                )
        });
        comboBox.setSelectedItem(adapter.getSelectedCategory());
        comboBox.setOnItemSelectedListener(item -> {
            this.adapter.setSelectedCategory(item.value);
            // Forces a mismatch with the adapter's selection, so the next frame reloads. This does
            // not happen if the adapter also reports -1.
            this.selectedPosition = -1;
            this.preferences.edit().putString("building_category", item.value).apply();
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag is measured from the rotation and finger position at touch-down, not from
                // the previous move. Touching also stops auto rotation until the next building
                // loads.
                startRotation = currentRotation;
                prevTouchX = e.getX();
                autoRotation = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // 0.005 rad per pixel. For example, a 200 px drag turns the view by 1 radian.
                float angle = (e.getX() - prevTouchX) * 0.005f;
                currentRotation = startRotation + angle;
                break;
        }

        return true;
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        // Only the first surface creates the camera, uploads the textures and adds lights. Later
        // changes just update the aspect ratio. onDrawFrame uses the camera created here.
        if (initialized) {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
        } else {
            // 45° field of view, near plane 1, far plane 10000.
            camera = new PerspectiveCamera(45, viewport.aspect(), 1, 10000);
            GLTextures.uploadTexture(pieceHelper.bricksTexture, 0);
            GLTextures.uploadTexture(pieceHelper.tilemapTexture, 0);
            SceneUtils.createLights(scene);
            renderer.setCamera(camera);
            initialized = true;
        }
    }

    @Override
    public void onDrawFrame(Clock clock) {
        if (initialized && !loadingBuilding && selectedPosition != adapter.getSelectedPosition()) {
            selectedPosition = adapter.getSelectedPosition();
            loadBuildingAsync();
        }

        if (autoRotation) {
            // elapsedTime is reset to 0 on every load, so each model starts at a π/4 (45°) angle
            // and then turns at 0.2 rad per unit of elapsed time.
            currentRotation = elapsedTime * 0.2f + (float) Math.PI / 4;
        }

        // Circles around center in the XZ plane at cameraRadius. The y position is left as
        // fitToObject set it.
        camera.position.x = (float) (center.x + cameraRadius * Math.cos(currentRotation));
        camera.position.z = (float) (center.z + cameraRadius * Math.sin(currentRotation));
        camera.lookAt(center);

        elapsedTime += clock.getDeltaTime();

        // Undoes the hiding done in loadBuildingAsync once the worker has cleared the loading
        // flag.
        if (!loadingBuilding) {
            container.setVisible(true);
        }
    }

    private void loadBuildingAsync() {
        if (loadingBuilding) return;
        loadingBuilding = true;
        preloaderDialog.showOnUiThread();

        // Hidden while the worker rebuilds the children, so a half-built model is never drawn.
        container.setVisible(false);

        // Each load runs on a new single-thread executor, shut down so its thread ends with the
        // load. loadBuilding catches its own exceptions, so the flag is cleared after any Exception.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            loadBuilding();
            loadingBuilding = false;
        });
        executor.shutdown();
    }

    /**
     * Runs off the UI thread. It resets the orbit, rebuilds container for selectedPosition,
     * recenters the camera, then updates the buttons on the UI thread.
     */
    private void loadBuilding() {
        try {
            elapsedTime = 0;
            autoRotation = true;

            preloaderDialog.showOnUiThread();

            // Clears the previous building's instanced meshes and children, so none of its pieces
            // stay in the new model.
            pieceHelper.clearInstancedMeshes(true);
            container.removeAllChildren();

            Building building = adapter.getItem(selectedPosition);

            // Emptied first so the box grows only from this building's pieces, and center becomes
            // this building's middle.
            boundingBox.makeEmpty();
            building.load(pieceHelper, boundingBox);
            boundingBox.getCenter(center);

            // The returned distance becomes the orbit radius used by every frame.
            cameraRadius = camera.fitToObject(container, 0.75f, 16);

            // Build is hidden for buildings with premium pieces unless the pack was bought.
            // onBTBuildClick repeats this check.
            final int buildVisibility = building.hasPremiumPieces() && !premiumPack1Purchased ? View.GONE : View.VISIBLE;
            final int testVehicleVisibility = building.isVehicle() ? View.VISIBLE : View.GONE;

            // View changes and closing the dialog must happen on the UI thread.
            runOnUiThread(() -> {
                findViewById(R.id.BTBuild).setVisibility(buildVisibility);
                findViewById(R.id.BTTestVehicle).setVisibility(testVehicleVisibility);

                preloaderDialog.close();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBTBackClick(View view) {
        finish();
    }

    /**
     * Returns START_BUILDING with the building's id and category to the caller. Does nothing for a
     * locked premium building.
     */
    public void onBTBuildClick(View view) {
        Building building = adapter.getSelectedItem();
        if (building.hasPremiumPieces() && !premiumPack1Purchased) return;

        Intent intent = new Intent();
        intent.setAction("START_BUILDING");
        intent.putExtra("id", building.getId());
        intent.putExtra("category", building.getCategory());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void onBTTestVehicleClick(View view) {
        StageSelectDialog stageSelectDialog = new StageSelectDialog(this);
        // Returns TEST_VEHICLE with the building's filename and the chosen stage id as a string,
        // then closes this screen.
        stageSelectDialog.setOnConfirmListener(stageId -> {
            Intent intent = new Intent();
            Building building = adapter.getSelectedItem();
            intent.setAction("TEST_VEHICLE");
            intent.putExtra("filename", building.getFilename());
            intent.putExtra("stage_id", stageId.toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        });
        stageSelectDialog.show();
    }
}
