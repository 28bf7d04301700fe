/*
 * Loads and saves the building scene as JSON, and exports or shares it. open(JSONObject) rebuilds
 * vehicles, pieces, terrain, scene theme and vehicle-creator settings onto the activity, and
 * generateJSONObject walks the same activity state to write the matching keys back out. save
 * writes that object to currentFile, or to a new timestamped .brk file in the gallery folder. The
 * async entry points wrap open, save and the exporters in a FileActionTask chosen by a FileAction
 * value. saveAllBuildings reopens and re-saves gallery files on a worker thread, and the
 * savingAllBuildings flag it sets changes what generateJSONObject writes.
 */
package com.pelmerio.drawbricks.file;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileManager {

    /**
     * Written as metadata "version" by generateJSONObject; open compares the loaded version
     * against 3 to decide where vehicle_class is read from.
     */
    public static final byte VERSION = 6;

    protected final MainActivity activity;
    /**
     * File that save writes to. It is set by open for a regular file path and by save when it is
     * still null; asset opens leave it unchanged, so the next save overwrites whatever file was
     * last used.
     */
    protected File currentFile;
    /**
     * True only while saveAllBuildings is running. While it is set, generateJSONObject leaves out
     * each piece's buildingID. It is written from the worker thread started by saveAllBuildings.
     */
    private boolean savingAllBuildings = false;

    public FileManager(MainActivity activity) {
        this.activity = activity;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(File currentFile) {
        this.currentFile = currentFile;
    }

    /**
     * Adds the JSON content on top of the current scene without clearing it; the path overload
     * clears first. Any exception is printed and swallowed, so a failure partway through keeps
     * whatever vehicles and pieces were already added.
     */
    public void open(JSONObject json) {
        try {
            final PieceHelper pieceHelper = activity.getPieceHelper();
            // The same position and rotation instances are refilled for every piece and passed to
            // each PieceView in turn.
            final Vector3 position = new Vector3();
            final Quaternion rotation = new Quaternion();
            final FileOpenHelper helper = new FileOpenHelper(json, pieceHelper);
            final JSONArray pieces = helper.getPieceList();
            final int version = helper.getVersion();

            // A vehicle whose id already exists on the activity is reused, otherwise it is created
            // and registered. Its class and buoyancy are then overwritten. The buoyancy default of
            // 1 matches generateJSONObject, which omits a factor of exactly 1.
            if (json.has("vehicles")) {
                final JSONArray vehicles = json.getJSONArray("vehicles");
                for (int i = 0; i < vehicles.length(); i++) {
                    final JSONObject vehicleJSON = vehicles.getJSONObject(i);
                    ControllableVehicle vehicle = activity.getControllableVehicleById(vehicleJSON.getString("id"));
                    if (vehicle == null) {
                        vehicle = new ControllableVehicle(vehicleJSON.getString("id"));
                        activity.controllableVehicles.add(vehicle);
                    }

                    vehicle.setVehicleClass(FileOpenHelper.parseVehicleClass(vehicleJSON.optString("class", null)));
                    vehicle.setBuoyancyFactor((float) vehicleJSON.optDouble("buoyancy_factor", 1));
                }
            }

            // Pieces
            int nextBuildingID = 1;
            // nextBuildingID starts at 1 and rises past every building number found in the loop
            // below.
            for (int i = 0, l = pieces.length(); i < l; i++) {
                JSONObject pieceJson = pieces.getJSONObject(i);
                Piece piece = helper.getPiece(pieceJson);

                // A piece is skipped when the helper cannot resolve it, or when its id is in the
                // premium pack list and the pack is neither purchased nor bypassed by vehicle
                // creator mode. Skipped pieces are dropped silently and are missing from the next
                // save.
                if (piece != null && (
                        !BillingConstants.premiumPack1List.contains((int) piece.getId()) ||
                                activity.billingProvider.isPremiumPack1Purchased() ||
                                activity.isVehicleCreatorMode()
                )) {
                    // config stays null when the piece has no "config" key.
                    ContentValues config = pieceJson.has("config") ?
                            JSONUtils.jsonObjectToContentValues(pieceJson.getJSONObject("config")) : null;

                    position.fromJSONArray(pieceJson.getJSONArray("pos"));
                    rotation.fromJSONArray(pieceJson.getJSONArray("rot"));
                    // scale is null when "scl" is absent. generateJSONObject writes "scl" from the
                    // piece's "scale" attribute.
                    Vector3 scale = pieceJson.has("scl") ? new Vector3().fromJSONArray(pieceJson.getJSONArray("scl")) : null;

                    int[] colors;
                    // A piece has one or two colours. "color2" is only present when the saved
                    // piece had a second colour.
                    if (pieceJson.has("color2")) {
                        colors = new int[]{pieceJson.getInt("color"), pieceJson.getInt("color2")};
                    } else {
                        colors = new int[]{pieceJson.getInt("color")};
                    }

                    PieceView pieceView = new PieceView(piece, colors, position, rotation, scale, config);

                    if (pieceJson.has("decals")) {
                        DecalUtils.fromJSONArray(pieceView, pieceJson.getJSONArray("decals"));
                    }

                    if (pieceJson.has("bone")) {
                        pieceView.setAttribute("bone", pieceJson.getString("bone"));
                    }

                    if (pieceJson.has("generated")) {
                        pieceView.setAttribute("generated", pieceJson.getBoolean("generated"));
                    }

                    if (pieceJson.has("uid")) {
                        pieceView.setAttribute("uid", pieceJson.getString("uid"));
                    }

                    // Animation transforms are restored only outside vehicle creator mode,
                    // mirroring saveAnimationObjectTransform in generateJSONObject.
                    if (!activity.isVehicleCreatorMode()) {
                        pieceView.restoreAnimationObjectTransform(pieceJson);
                    }

                    // The piece is added to the scene before onCreate runs. The loop is followed
                    // by addPendingMeshesToScene.
                    pieceHelper.addToScene(pieceView, true);
                    piece.onCreate(pieceView);

                    if (pieceJson.has("buildingID")) {
                        String value = pieceJson.getString("buildingID");
                        pieceView.setAttribute("buildingID", value);

                        // The number after the last '-' is parsed. For example, "b-7" gives 7, and
                        // nextBuildingID becomes 8 unless it is already higher. A non-numeric last
                        // segment throws NumberFormatException, which ends the whole load in the
                        // outer catch.
                        String[] values = value.split("\\-");
                        int number = Integer.parseInt(values[values.length - 1]);
                        if (number >= nextBuildingID) {
                            nextBuildingID = number + 1;
                        }
                    }

                    if (pieceJson.has("origin_pos")) {
                        Vector3 originPos = new Vector3().fromJSONArray(pieceJson.getJSONArray("origin_pos"));
                        pieceView.setAttribute("originPos", originPos);
                    }

                    if (pieceJson.has("origin_rot")) {
                        Quaternion originRot = new Quaternion().fromJSONArray(pieceJson.getJSONArray("origin_rot"));
                        pieceView.setAttribute("originRot", originRot);
                    }

                    // The collider mesh goes into activity.objects. generateJSONObject scans that
                    // list to find pieces, so a piece not added here is not saved.
                    piece.reset();
                    activity.objects.add(pieceView.colliderMesh);
                }
            }
            pieceHelper.addPendingMeshesToScene();
            // One more than the highest building number loaded, or 1 when no piece carried a
            // buildingID.
            activity.setNextBuildingID(nextBuildingID);

            // Terrain
            if (json.has("terrain")) {
                // The "__history__" flag is passed negated as the last TerrainManager argument; it
                // defaults to false, so the argument is normally true.
                final boolean history = json.optBoolean("__history__", false);
                final JSONObject terrainJSON = json.getJSONObject("terrain");
                int[] colors = JSONUtils.jsonArrayToIntArray(terrainJSON.getJSONArray("colors"));
                int[] heightMap = JSONUtils.jsonArrayToIntArray(terrainJSON.getJSONArray("height_map"));
                // When the keys are missing, the defaults are an element size of 512, a max height
                // of 12000 and water shown.
                int elementSize = terrainJSON.optInt("element_size", 512);
                int maxHeight = terrainJSON.optInt("max_height", 12000);
                boolean waterEnabled = terrainJSON.optBoolean("show_water", true);
                activity.setTerrainManager(new TerrainManager(activity, heightMap, colors, elementSize, maxHeight, waterEnabled, !history));
            }

            if (json.has("scene_theme")) {
                SceneThemeHelper sceneThemeHelper = activity.getSceneThemeHelper();
                sceneThemeHelper.setCurrentSceneTheme(json.getString("scene_theme"));
                sceneThemeHelper.requestUpdate();
            }

            // From version 3 the class name is read from the metadata object, which must then
            // exist or getJSONObject throws. Older files keep it at the top level. Buoyancy is
            // read from the top level and applied only when a class name was found.
            if (activity.isVehicleCreatorMode()) {
                String vehicleClassName = null;
                if (version >= 3) {
                    final JSONObject metadata = json.getJSONObject("metadata");
                    if (metadata.has("vehicle_class")) {
                        vehicleClassName = metadata.getString("vehicle_class");
                    }
                } else if (json.has("vehicle_class")) {
                    vehicleClassName = json.getString("vehicle_class");
                }

                if (vehicleClassName != null) {
                    VehicleCreatorManager vehicleCreatorManager = activity.getVehicleCreatorManager();
                    vehicleCreatorManager.setCurrentVehicleClass(FileOpenHelper.parseVehicleClass(vehicleClassName));
                    vehicleCreatorManager.setBuoyancyFactor((float) json.optDouble("buoyancy_factor", 1));
                }
            }

            // Runs only after every piece and the terrain are added.
            activity.setWorldSize(0);
            activity.getVisualGrid().expand();
            activity.render();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * For assets, the scene is cleared and the JSON is read through the activity, and currentFile
     * is untouched. For a path that is not a regular file, the method returns without clearing
     * anything. Otherwise currentFile is set after open, even if open swallowed an error.
     */
    private void open(String path, boolean isAssetFile) {
        if (isAssetFile) {
            this.activity.clear();
            open(FileUtils.readJSONObjectFile(activity, path));
        } else {
            File file = new File(path);
            if (!file.isFile()) return;

            this.activity.clear();
            open(FileUtils.readJSONObjectFile(file));
            this.currentFile = file;
        }
    }

    /**
     * Treats the path as a regular file, not an asset.
     */
    public void openAsync(String path, OnFileActionTaskListener onFileActionTaskListener) {
        FileActionTask task = new FileActionTask(FileAction.OPEN, onFileActionTaskListener);
        task.load(path);
    }

    public void openAsync(String path, boolean isAssetFile, OnFileActionTaskListener onFileActionTaskListener) {
        FileActionTask task = new FileActionTask(FileAction.OPEN, isAssetFile, onFileActionTaskListener);
        task.load(path);
    }

    public void saveAsync(OnFileActionTaskListener onFileActionTaskListener) {
        FileActionTask task = new FileActionTask(FileAction.SAVE, onFileActionTaskListener);
        task.load();
    }

    public void exportCharacterAsync(OnFileActionTaskListener onFileActionTaskListener) {
        FileActionTask task = new FileActionTask(FileAction.EXPORT_CHARACTER, onFileActionTaskListener);
        task.load();
    }

    /**
     * The format is checked on the caller's thread before any task starts, ignoring case. A null
     * format, or anything other than OBJ or JSON, throws UnsupportedOperationException to the
     * caller at once.
     */
    public void exportSceneAsync(String path, String format, OnFileActionTaskListener onFileActionTaskListener) {
        if (format != null && (format.equalsIgnoreCase("OBJ") || format.equalsIgnoreCase("JSON"))) {
            FileActionTask task = new FileActionTask(FileAction.EXPORT_SCENE, format, onFileActionTaskListener);
            task.load(path);
        } else {
            throw new UnsupportedOperationException("Invalid file format! The file format must be OBJ or JSON");
        }
    }

    /**
     * Renders a 320-size bitmap, with 0 as the second argument, and encodes it as Base64 WEBP at
     * quality 100. It returns null on any failure; org.json's put drops a key whose value is null,
     * so the saved file then has no "image".
     */
    private String generateAttachedImage() {
        String result = null;

        try {
            final int size = 320;

            Bitmap bitmap = activity.getGLView().generateBitmap(size, 0);

            // Converting the bitmap to a Base64 string
            result = ImageUtils.base64Encode(bitmap, Bitmap.CompressFormat.WEBP, 100);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * With includeDataForSaving false, the type, modified time, piece count, terrain flag, scene
     * theme and image are all left out. Terrain, pieces, vehicles and creator buoyancy are written
     * either way. It returns null after printing any exception.
     */
    public JSONObject generateJSONObject(boolean includeDataForSaving) {
        try {
            final JSONObject result = new JSONObject();

            // Metadata
            final JSONObject metadata = new JSONObject();
            metadata.put("version", VERSION);

            if (includeDataForSaving) {
                String vehicleClassName = null;
                if (activity.isVehicleCreatorMode()) {
                    vehicleClassName = activity.getVehicleCreatorManager().getCurrentVehicleClass().className;
                }

                // "vehicle" is used only when vehicle creator mode supplies a class name;
                // otherwise "building".
                metadata.put("type", vehicleClassName == null ? "building" : "vehicle");
                metadata.put("modified", System.currentTimeMillis());
                metadata.put("piece_count", activity.getPieceCount());
                if (activity.hasTerrain()) {
                    metadata.put("has_terrain", true);
                }
                if (vehicleClassName != null) {
                    metadata.put("vehicle_class", vehicleClassName);
                }
            }

            result.put("metadata", metadata);
            // The scene theme is saved only for normal scenes; open applies it whenever the key
            // exists.
            if (includeDataForSaving && !activity.isVehicleCreatorMode()) {
                result.put("scene_theme", activity.getSceneThemeHelper().getCurrentSceneTheme().id);
            }

            // Terrain
            if (activity.hasTerrain()) {
                final TerrainManager terrainManager = activity.getTerrainManager();
                final JSONObject terrainJSONObject = new JSONObject();
                terrainJSONObject.put("height_map", terrainManager.getHeightMapAsJSONArray());
                terrainJSONObject.put("colors", JSONUtils.objectArrayToJSONArray(terrainManager.getColors()));
                terrainJSONObject.put("element_size", terrainManager.getElementSize());
                terrainJSONObject.put("max_height", terrainManager.getMaxHeight());
                // Water is recorded as enabled exactly when the terrain currently has a water
                // mesh.
                terrainJSONObject.put("show_water", terrainManager.getWaterMesh() != null);
                result.put("terrain", terrainJSONObject);
            }

            // Pieces
            final JSONArray pieces = new JSONArray();
            // Pieces are found by filtering activity.objects with PieceHelper.isPiece, and each
            // PieceView is taken from the object's tag. The output order follows activity.objects.
            for (Object3D object3d : activity.objects) {
                if (PieceHelper.isPiece(object3d)) {
                    final JSONObject pieceJSON = new JSONObject();
                    final PieceView pieceView = (PieceView) object3d.getTag();

                    pieceJSON.put("id", pieceView.piece.getId());

                    if (pieceView.hasAttribute("uid")) {
                        pieceJSON.put("uid", pieceView.getAttribute("uid"));
                    }

                    pieceJSON.put("color", pieceView.colors[0]);

                    if (pieceView.colors.length > 1) {
                        pieceJSON.put("color2", pieceView.colors[1]);
                    }

                    // Position and rotation come from the live collider mesh, so moves made after
                    // loading are captured.
                    pieceJSON.put("pos", pieceView.colliderMesh.position.toJSONArray());
                    pieceJSON.put("rot", pieceView.colliderMesh.quaternion.toJSONArray());

                    // config is written only for configurable pieces that actually carry a config
                    // attribute.
                    if (pieceView.piece instanceof BaseConfigurablePiece && pieceView.hasAttribute("config")) {
                        pieceJSON.put("config", JSONUtils.contentValuesToJSONObject((ContentValues) pieceView.getAttribute("config")));
                    }

                    if (pieceView.hasAttribute("decals")) {
                        pieceJSON.put("decals", DecalUtils.toJSONArray(pieceView));
                    }

                    if (pieceView.hasAttribute("bone")) {
                        pieceJSON.put("bone", pieceView.getAttribute("bone").toString());
                    }

                    if (pieceView.hasAttribute("generated")) {
                        pieceJSON.put("generated", pieceView.getAttribute("generated"));
                    }

                    if (pieceView.hasAttribute("scale")) {
                        Vector3 scale = (Vector3) pieceView.getAttribute("scale");
                        pieceJSON.put("scl", scale.toJSONArray());
                    }

                    // buildingID is left out during a saveAllBuildings run.
                    if (!savingAllBuildings && pieceView.hasAttribute("buildingID")) {
                        pieceJSON.put("buildingID", pieceView.getAttribute("buildingID").toString());
                    }

                    // Skipped in vehicle creator mode, matching open, which restores animation
                    // transforms only outside that mode.
                    if (!activity.isVehicleCreatorMode()) {
                        pieceView.saveAnimationObjectTransform(pieceJSON);
                    }

                    if (pieceView.hasAttribute("originPos")) {
                        Vector3 originPos = (Vector3) pieceView.getAttribute("originPos");
                        pieceJSON.put("origin_pos", originPos.toJSONArray());
                    }

                    if (pieceView.hasAttribute("originRot")) {
                        Quaternion originRot = (Quaternion) pieceView.getAttribute("originRot");
                        pieceJSON.put("origin_rot", originRot.toJSONArray());
                    }

                    pieces.put(pieceJSON);
                }
            }
            result.put("pieces", pieces);

            // The "vehicles" key is omitted when there are none. A buoyancy factor of exactly 1 is
            // left out, because open falls back to 1.
            if (!activity.controllableVehicles.isEmpty()) {
                JSONArray vehicles = new JSONArray();
                for (ControllableVehicle vehicle : activity.controllableVehicles) {
                    JSONObject vehicleJSON = new JSONObject();
                    vehicleJSON.put("id", vehicle.uniqueId);
                    vehicleJSON.put("class", vehicle.getVehicleClass().className);

                    float buoyancyFactor = vehicle.getBuoyancyFactor();
                    if (buoyancyFactor != 1) {
                        vehicleJSON.put("buoyancy_factor", buoyancyFactor);
                    }

                    vehicles.put(vehicleJSON);
                }

                result.put("vehicles", vehicles);
            }

            // The creator's buoyancy goes at the top level, where open's vehicle creator branch
            // reads it.
            if (activity.isVehicleCreatorMode()) {
                float buoyancyFactor = activity.getVehicleCreatorManager().getBuoyancyFactor();
                if (buoyancyFactor != 1) {
                    result.put("buoyancy_factor", buoyancyFactor);
                }
            }

            // Image
            if (includeDataForSaving) {
                result.put("image", generateAttachedImage());
            }

            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Returns false without writing when the scene has no objects. A first save names the file
     * from the current time with the yyyy-MM-dd_HH-mm-ss pattern plus ".brk". Locale.ENGLISH keeps
     * the digits ASCII on any device locale. currentFile keeps that name, so later saves overwrite
     * the same file.
     */
    private boolean save() {
        boolean result = false;

        try {
            if (!activity.hasObjects()) return false;

            if (this.currentFile == null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
                this.currentFile = new File(getGalleryDir(activity), simpleDateFormat.format(new Date()) + ".brk");
            }

            JSONObject jsonObject = this.generateJSONObject(true);
            result = FileUtils.writeJSONObjectFile(this.currentFile, jsonObject);
            activity.render();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * On Android Q and later, uses the app-specific external files folder; earlier versions use a
     * DrawBricks folder at the external storage root. The folder is created when absent, and the
     * result of mkdirs is not checked.
     */
    public static File getRootDir(Context context) {
        File result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = context.getExternalFilesDir(null);
        } else {
            result = new File(Environment.getExternalStorageDirectory(), "DrawBricks");
        }

        if (!result.isDirectory()) {
            result.mkdirs();
        }

        return result;
    }

    /**
     * Gallery subfolder of the root, created on demand. Unnamed saves go here and saveAllBuildings
     * reads from here.
     */
    public static File getGalleryDir(Context context) {
        File result = new File(getRootDir(context), "gallery");
        if (!result.isDirectory()) {
            result.mkdirs();
        }
        return result;
    }

    /**
     * Subfolder of the root named piece_image, created on demand.
     */
    public static File getPieceImageDir(Context context) {
        File result = new File(getRootDir(context), "piece_image");
        if (!result.isDirectory()) {
            result.mkdirs();
        }

        return result;
    }

    /**
     * Scratch folder under the root. share and exportScene each empty it before writing, so each
     * removes the other's earlier output.
     */
    public static File getTempDir(Context context) {
        File result = new File(getRootDir(context), "temp");
        if (!result.isDirectory()) {
            result.mkdirs();
        }

        return result;
    }

    /**
     * The grid is removed for the capture and added back right after, so the shared image shows
     * only the scene. The PNG is exposed through FileProvider, and FLAG_GRANT_READ_URI_PERMISSION
     * lets the chosen app read the content URI.
     */
    public void share() {
        VisualGrid visualGrid = activity.getVisualGrid();
        visualGrid.removeFromScene();

        Bitmap bitmap = activity.getGLView().generateBitmap();
        visualGrid.addToScene();

        File tempDir = getTempDir(activity);
        FileUtils.clear(tempDir);
        File imageFile = new File(tempDir, "shared-" + System.currentTimeMillis() + ".png");

        // After the clear, a file with this millisecond name would only exist from a collision; it
        // is deleted so savePNG starts fresh.
        if (imageFile.isFile()) imageFile.delete();
        ImageUtils.savePNG(bitmap, imageFile);

        Uri contentUri = FileProvider.getUriForFile(activity, "com.pelmerio.drawbricks.fileprovider", imageFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_image_using)));
        activity.render();
    }

    public boolean isSavingAllBuildings() {
        return savingAllBuildings;
    }

    /**
     * Sets the flag and shows the preloader with the screen kept on, then works on a new
     * single-thread executor. Each gallery file accepted by Building.getBuildingJSONObject is
     * opened, which clears the scene, and then re-saved into the root's "buildings" folder under
     * the same name without buildingIDs. Every exit resets the flag, clears the scene and closes
     * the dialog on the UI thread.
     */
    public void saveAllBuildings() {
        savingAllBuildings = true;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.preloaderDialog.show();

        Executors.newSingleThreadExecutor().execute(() -> {
            int count = 0;

            try {
                File[] files = getGalleryDir(activity).listFiles();
                // listFiles returns null when the gallery cannot be listed. The run then reports 0
                // processed files and never touches the buildings folder.
                if (files == null) {
                    savingAllBuildings = false;
                    activity.clear();

                    String finalMessage = System.getProperty("line.separator") +
                            activity.getString(R.string.processed_files) + ": " + 0;
                    activity.runOnUiThread(() -> {
                        activity.preloaderDialog.close();
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        ContentDialog.show(activity, ContentDialog.Type.ALERT, finalMessage);
                    });
                    return;
                }

                File dir = new File(getRootDir(activity), "buildings");
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }

                // The buildings folder is emptied first, so it holds only this run's output.
                FileUtils.clear(dir);

                for (File file : files) {
                    String basename = file.getName();

                    // Files are chosen by name through Building.getBuildingJSONObject; others are
                    // skipped and not counted.
                    if (Building.getBuildingJSONObject(activity, basename) != null) {
                        this.open(file.getPath(), false);

                        // open has just pointed currentFile at the gallery original. Retargeting
                        // it here makes save write the copy in the buildings folder instead of
                        // overwriting the original.
                        this.currentFile = new File(dir, basename);
                        save();
                        // Counts files opened and saved; save's return value is ignored, so a
                        // failed write still counts.
                        count++;
                    }
                }

                String message = activity.getString(R.string.successfully_saved_file);
                savingAllBuildings = false;
                activity.clear();
                String finalMessage = message + System.getProperty("line.separator") +
                        activity.getString(R.string.processed_files) + ": " + count;

                activity.runOnUiThread(() -> {
                    activity.preloaderDialog.close();
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ContentDialog.show(activity, ContentDialog.Type.ALERT, finalMessage);
                });
            } catch (Exception exception) {
                // The exception message, which may be null, leads the alert, followed by the count
                // reached so far.
                String message = exception.getMessage();
                savingAllBuildings = false;
                activity.clear();
                String finalMessage = message + System.getProperty("line.separator") +
                        activity.getString(R.string.processed_files) + ": " + count;

                activity.runOnUiThread(() -> {
                    activity.preloaderDialog.close();
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ContentDialog.show(activity, ContentDialog.Type.ALERT, finalMessage);
                });
            } catch (Throwable throwable) {
                savingAllBuildings = false;
                activity.clear();
                String finalMessage = System.getProperty("line.separator") +
                        activity.getString(R.string.processed_files) + ": " + count;

                activity.runOnUiThread(() -> {
                    activity.preloaderDialog.close();
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ContentDialog.show(activity, ContentDialog.Type.ALERT, finalMessage);
                });
                // Cleanup and the alert are still scheduled before any non-Exception throwable is
                // rethrown from the worker.
                throw throwable;
            }
        });
    }

    /**
     * Builds the export through a CharacterExporter bound to this manager and returns its success
     * flag.
     */
    private boolean exportCharacter() {
        final CharacterExporter exporter = new CharacterExporter(this);
        return exporter.export();
    }

    /**
     * Empties the temp folder, makes a subfolder named after the path's basename, and writes the
     * file there. For example, basename "castle" with format "OBJ" gives temp/castle/castle.obj.
     * The result of mkdir is not checked.
     */
    private boolean exportScene(String path, String format) {
        final SceneExporter exporter = new SceneExporter(activity);
        final File dir = getTempDir(activity);
        FileUtils.clear(dir);

        String basename = FileUtils.getBasename(path);
        File file = new File(dir, basename);

        if (!file.isDirectory()) {
            file.mkdir();
        }

        return exporter.export(format, new File(file, basename + "." + format.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * Selects which private operation FileActionTask.onLoad runs.
     */
    private enum FileAction {
        SAVE, OPEN, EXPORT_CHARACTER, EXPORT_SCENE
    }

    /**
     * Runs one FileAction through AsyncLoader. onPreLoad shows the preloader, onLoad performs the
     * action, and onPostLoad hands the Boolean to the listener. isAssetFile matters only for OPEN
     * and format only for EXPORT_SCENE.
     */
    private class FileActionTask extends AsyncLoader<String, Boolean> {
        private final FileAction fileAction;
        private final boolean isAssetFile;
        private final String format;
        private final OnFileActionTaskListener onFileActionTaskListener;

        private FileActionTask(FileAction fileAction, OnFileActionTaskListener onFileActionTaskListener) {
            this(fileAction, false, onFileActionTaskListener);
        }

        private FileActionTask(FileAction fileAction, boolean isAssetFile, OnFileActionTaskListener onFileActionTaskListener) {
            this(fileAction, isAssetFile, null, onFileActionTaskListener);
        }

        private FileActionTask(FileAction fileAction, String format, OnFileActionTaskListener onFileActionTaskListener) {
            this(fileAction, false, format, onFileActionTaskListener);
        }

        private FileActionTask(FileAction fileAction, boolean isAssetFile, String format, OnFileActionTaskListener onFileActionTaskListener) {
            super();

            this.fileAction = fileAction;
            this.isAssetFile = isAssetFile;
            this.format = format;
            this.onFileActionTaskListener = onFileActionTaskListener;
        }

        /**
         * args[0] is read only by OPEN and EXPORT_SCENE, so those need a path argument. OPEN
         * reports true even when the file was missing or open swallowed an error. Any exception,
         * or an unhandled action, yields false.
         */
        @Override
        public Boolean onLoad(String... args) {
            try {
                switch (fileAction) {
                    case OPEN:
                        FileManager.this.open(args[0], isAssetFile);
                        return true;
                    case SAVE:
                        return FileManager.this.save();
                    case EXPORT_CHARACTER:
                        return FileManager.this.exportCharacter();
                    case EXPORT_SCENE:
                        return FileManager.this.exportScene(args[0], format);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPreLoad() {
            // Shows the dialog only when it is not already showing, so repeated tasks do not stack
            // it.
            if (!FileManager.this.activity.preloaderDialog.isShowing()) {
                FileManager.this.activity.preloaderDialog.show();
            }
        }

        @Override
        public void onPostLoad(Boolean result) {
            // The listener is optional; with none, the result is discarded.
            if (onFileActionTaskListener != null) onFileActionTaskListener.onPostExecute(result);
        }
    }

    /**
     * Receives the Boolean from onLoad once the task finishes.
     */
    public interface OnFileActionTaskListener {
        void onPostExecute(boolean result);
    }
}
