/*
 * Loads a building saved as a JSON brick file and records facts about it. A building is named
 * either by category and id, which also gives its bundled file path, or by a free name whose file
 * path is set later. `load` reads the file, turns each piece entry into a `PieceView`, and either
 * adds it to the scene or collects its collider mesh, while growing a bounding box. After the
 * pieces it reads the vehicle class and buoyancy factor, so `isVehicle`, `hasPremiumPieces` and
 * `getBuoyancyFactor` depend on a completed load. `getBuildingJSONObject` finds a bundled
 * building's entry in the raw buildings list from its file name.
 */
package com.pelmerio.drawbricks.building;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.file.FileOpenHelper;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * `belongsToUser` must be set before `load`, because it chooses where the file is read from.
 */
@SuppressWarnings("unused")
public class Building {
    private final int id;
    private final String category;
    private final String name;
    /**
     * Comes from the JSON entry for bundled vehicles and is replaced by whatever `load` reads from
     * the file.
     */
    private String vehicleClass;
    /**
     * Left null by the name-only constructor until `setFilename` is called.
     */
    private String filename;

    /**
     * Stays 1 until a successful `load` reads `buoyancy_factor`.
     */
    private float buoyancyFactor = 1f;
    private boolean belongsToUser = false;
    private boolean hasPremiumPieces = false;

    /**
     * The name joins category and id, so category "house" with id 7 gives "house-7" and the file
     * "buildings/house-7.brk".
     */
    public Building(int id, String category) {
        this.id = id;
        this.category = category;
        this.vehicleClass = null;
        this.name = category + "-" + id;
        this.filename = "buildings/" + name + ".brk";
    }

    /**
     * With id -1 and a null category, `isVehicle` can only become true through `belongsToUser` and
     * a vehicle class read by `load`.
     */
    public Building(String name) {
        this.id = -1;
        this.category = null;
        this.vehicleClass = null;
        this.name = name;
    }

    public Building(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.category = jsonObject.getString("category");
        // `vehicleClass` is required only for the "vehicle" category; a missing `id` or `category`
        // throws `JSONException`.
        this.vehicleClass = this.category.equals("vehicle") ? jsonObject.getString("vehicleClass") : null;
        this.name = this.category + "-" + this.id;
        this.filename = "buildings/" + this.name + ".brk";
    }

    public int getId() {
        return this.id;
    }

    public String getCategory() {
        return this.category;
    }

    public String getName() {
        return this.name;
    }

    public String getVehicleClass() {
        return this.vehicleClass;
    }

    public float getBuoyancyFactor() {
        return this.buoyancyFactor;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return this.filename;
    }

    public boolean isBelongsToUser() {
        return this.belongsToUser;
    }

    public void setBelongsToUser(boolean belongsToUser) {
        this.belongsToUser = belongsToUser;
    }

    /**
     * When outColliderMeshes is given, pieces are collected as collider meshes instead of being
     * added to the scene. A JSONException stops the loop, and pieces handled before it stay added.
     */
    public void load(PieceHelper pieceHelper, Box3 outBoundingBox, ArrayList<Object3D> outColliderMeshes) {
        try {
            JSONObject jsonObject;
            // User buildings are read from `filename` as a file path, and bundled ones through the
            // context with the relative path.
            if (this.belongsToUser) {
                jsonObject = FileUtils.readJSONObjectFile(new File(this.filename));
            } else {
                jsonObject = FileUtils.readJSONObjectFile(pieceHelper.context, this.filename);
            }
            // If nothing was read, the earlier vehicle class, buoyancy and premium flag stay as
            // they were.
            if (jsonObject == null) return;

            // These objects are created once and refilled for each piece entry.
            Box3 box = new Box3();
            Vector3 position = new Vector3();
            Quaternion rotation = new Quaternion();

            FileOpenHelper fileOpenHelper = new FileOpenHelper(jsonObject, pieceHelper);
            JSONArray pieceList = fileOpenHelper.getPieceList();

            // The flag is cleared so that a reload reflects only the current file.
            this.hasPremiumPieces = false;

            for (int i = 0, length = pieceList.length(); i < length; i++) {
                JSONObject jsonPiece = pieceList.getJSONObject(i);
                Piece piece = fileOpenHelper.getPiece(jsonPiece);

                // Entries that `getPiece` cannot resolve are skipped without stopping the loop.
                if (piece == null) continue;

                if (BillingConstants.premiumPack1List.contains((int) piece.getId())) {
                    this.hasPremiumPieces = true;
                }

                ContentValues config;

                // `config`, `scl`, `color2`, `decals` and `uid` are optional. A missing `pos`,
                // `rot` or `color` throws and ends the whole load.
                if (jsonPiece.has("config")) {
                    config = JSONUtils.jsonObjectToContentValues(jsonPiece.getJSONObject("config"));
                } else {
                    config = null;
                }

                position.fromJSONArray(jsonPiece.getJSONArray("pos"));
                rotation.fromJSONArray(jsonPiece.getJSONArray("rot"));

                Vector3 scale;

                if (jsonPiece.has("scl")) {
                    scale = new Vector3().fromJSONArray(jsonPiece.getJSONArray("scl"));
                } else {
                    scale = null;
                }

                int[] colors;

                // `color2` gives a two-element color array; otherwise the array holds only
                // `color`.
                if (jsonPiece.has("color2")) {
                    colors = new int[]{
                        jsonPiece.getInt("color"),
                        jsonPiece.getInt("color2")
                    };
                } else {
                    colors = new int[]{jsonPiece.getInt("color")};
                }

                PieceView pieceView = new PieceView(piece, colors, position, rotation, scale, config);

                if (jsonPiece.has("decals")) {
                    DecalUtils.fromJSONArray(pieceView, jsonPiece.getJSONArray("decals"));
                }

                if (jsonPiece.has("uid")) {
                    pieceView.setAttribute("uid", jsonPiece.getString("uid"));
                }

                // In a collider-only load the view is never added to the scene, but `onCreate` and
                // the bounding box still run.
                if (outColliderMeshes != null) {
                    outColliderMeshes.add(pieceView.colliderMesh);
                } else {
                    pieceHelper.addToScene(pieceView);
                }

                piece.onCreate(pieceView);

                // The box is only grown by union and never cleared here, so the caller passes an
                // empty box or one it wants extended.
                if (outBoundingBox != null) {
                    pieceView.computeBoundingBox(box);
                    outBoundingBox.union(box);
                }

                piece.reset();
            }
            // Files of version 3 or later keep `vehicle_class` inside `metadata`, which must then
            // exist or the load throws. Older files keep it at the top level.
            if (fileOpenHelper.getVersion() >= 3) {
                this.vehicleClass = jsonObject.getJSONObject("metadata").optString("vehicle_class", null);
            } else {
                this.vehicleClass = jsonObject.optString("vehicle_class", null);
            }

            // This step and the buoyancy read happen only if every piece entry loaded without a
            // `JSONException`.
            this.vehicleClass = FileOpenHelper.parseVehicleClass(this.vehicleClass);
            this.buoyancyFactor = (float) jsonObject.optDouble("buoyancy_factor", 1.0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a collider mesh list, every piece is added to the scene.
     */
    public void load(PieceHelper pieceHelper, Box3 outBoundingBox) {
        this.load(pieceHelper, outBoundingBox, null);
    }

    /**
     * User buildings count as vehicles when a loaded vehicle class is non-null, and bundled ones
     * by their category.
     */
    public boolean isVehicle() {
        return (this.belongsToUser && this.vehicleClass != null) || (this.category != null && this.category.equals("vehicle"));
    }

    public boolean hasPremiumPieces() {
        return this.hasPremiumPieces;
    }

    /**
     * For "vehicle-12.brk" the tokens are "vehicle" and "12", so the matching entry has category
     * "vehicle" and id 12. A name with no dash returns null at once.
     */
    public static JSONObject getBuildingJSONObject(Context context, String filename) {
        try {
            if (!filename.contains("-")) return null;

            // The whole raw list is read again on every call.
            JSONArray jsonArray = FileUtils.readJSONArrayFile(context, R.raw.buildings);
            String[] tokens = filename.replace(".brk", "").split("\\-", -1);
            String category = tokens[0];
            int id = Integer.parseInt(tokens[1]);

            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("category").equals(category) && jsonObject.getInt("id") == id) {
                    return jsonObject;
                }
            }
        } catch (JSONException | NumberFormatException e) {
            // A name such as "my-house.brk" has no number after the dash, so it matches nothing.
            e.printStackTrace();
        }
        // Null means no entry matched or the name could not be parsed.
        return null;
    }
}
