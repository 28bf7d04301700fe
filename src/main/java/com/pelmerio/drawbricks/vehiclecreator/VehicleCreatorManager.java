/*
 * Runs the vehicle creator on top of MainActivity's shared scene, file and history managers. init
 * snapshots the scene already open, clears it and then either asks for a class or opens the chosen
 * vehicle file; destroy clears the scene and reopens that snapshot. The chosen class filters the
 * shared piece menu and decides whether the buoyancy button shows. A test drive runs in steps:
 * startTest snapshots the edited scene, then addVehicleToStage runs once the stage has loaded and
 * rebuilds the vehicle there with a driver. onExitVehicleTestMode depends on the vehicleJSON and
 * vehicleFile that startTest stores, so it is only meaningful after a test has started.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.TouchPoint;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.contentdialog.StageSelectDialog;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehiclePiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The vehicle creator mode of MainActivity: the vehicle file being edited, its class and
 * buoyancy, its menu, and test drives on a stage. The scene open before the creator comes back
 * when it closes. A test drive keeps the vehicle as JSON, opens the stage (assets/stages/<id>.brk)
 * and adds the vehicle, standing on the stage's "spawn" point (its bottom centre), with a driver
 * beside it; leaving the test puts the vehicle back as it was.
 */
public class VehicleCreatorManager {
    /**
     * The buildingID of the vehicle, and the uid of its driver, during a test drive.
     */
    private static final String VEHICLE_ID = "vehicle-1";
    private static final String DRIVER_UID = "driver";
    /**
     * Order matters: index 0 is the class every session starts with, and the class dialog lists
     * the classes in this order. These names go to VehicleClass and are compared with a
     * VehiclePiece's allowed class.
     */
    private static final String[] VEHICLE_CLASSES = {"LandVehicle", "SeaVehicle", "AerialVehicle"};

    protected final MainActivity activity;
    /**
     * Names the vehicle to open on init; null means a new vehicle. init passes !isFile() as
     * openAsync's second flag, the same flag startTest sets for the bundled stage files.
     */
    private String filename;
    /**
     * Stage of the current or pending test; set by setStageId for a temporary test, overwritten by
     * startTest, and looked up in the stages list for its spawn point.
     */
    private String stageId;
    private boolean temporaryTest = false;
    private VehicleClass currentVehicleClass;
    /**
     * Only shown for sea vehicles; 1 by default, kept within 0.5 to 2 by the slider, and written
     * into the test vehicle's entry as buoyancy_factor.
     */
    private float buoyancyFactor = 1;
    private PieceChooser pieceChooser;
    private boolean testingVehicle = false;
    /**
     * Snapshot of the edited scene and its file, taken when a test starts; onExitVehicleTestMode
     * reopens them.
     */
    private JSONObject vehicleJSON;
    private File vehicleFile;
    /**
     * Scene and file open before init, which destroy brings back; previousScene is null when that
     * scene had no objects and no terrain, and destroy then leaves the scene empty.
     */
    private JSONObject previousScene;
    private File previousFile;
    /**
     * Built lazily by getMenu and then reused; destroy dismisses it only if it was built.
     */
    private ContentDialog menu;
    /**
     * Remembers where a press began so onTouchEvent can tell a tap from a drag.
     */
    private final TouchPoint touchPoint = new TouchPoint();

    public VehicleCreatorManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the open scene, empties it and shows the creator's buttons. A new vehicle starts by
     * choosing its class; a file is opened (a temporary test then starts on its stage).
     */
    public void init() {
        previousFile = activity.fileManager.getCurrentFile();
        // The snapshot has to be taken before clear() below wipes the scene.
        previousScene = activity.hasObjects() || activity.hasTerrain() ? activity.fileManager.generateJSONObject(false) : null;
        // Sets the default class first: this filters the piece menu and gives updateButtons a
        // non-null class to read.
        setCurrentVehicleClass(VEHICLE_CLASSES[0]);
        activity.clear();
        updateButtons(true);
        // As on the main scene, the scene the creator starts from is the first entry of the
        // history, the one its first action is undone back to.
        if (filename == null) {
            activity.historyManager.save(R.string.new_scene);
            showVehicleClassDialog();
        } else {
            // The callback runs once the file has loaded. A temporary test then goes straight to
            // its stage; otherwise the preloader is asked to close.
            activity.fileManager.openAsync(filename, !new File(filename).isFile(), success -> {
                activity.historyManager.save(R.string.open);
                updateButtons(true);
                if (temporaryTest) {
                    startTest(stageId);
                } else {
                    activity.setRequestClosePreloaderDialog(true);
                }
            });
        }
    }

    /**
     * Hides the creator's buttons and puts back the scene that was open before.
     */
    public void destroy() {
        // Clears test and chooser state first, so later touch and back events are no longer
        // handled here.
        testingVehicle = false;
        pieceChooser = null;
        if (menu != null) menu.dismiss();
        updateButtons(false);
        // A null class re-enables every piece in the shared menu for the main editor.
        enablePieces(null);
        activity.clear();
        if (previousScene != null) activity.fileManager.open(previousScene);
        // Restores the previous file even when previousScene was null.
        activity.fileManager.setCurrentFile(previousFile);
        // Starts the history afresh, with an entry that matches how the main scene came back.
        activity.historyManager.save(previousScene != null ? R.string.open : R.string.new_scene);
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    /**
     * A temporary test drives a vehicle picked on the buildings screen and closes the creator when
     * it ends.
     */
    public boolean isTemporaryTest() {
        return temporaryTest;
    }

    public void setTemporaryTest(boolean temporaryTest) {
        this.temporaryTest = temporaryTest;
    }

    public boolean isTestingVehicle() {
        return testingVehicle;
    }

    /**
     * Replaces the stage with the vehicle as it was before the test (a temporary test leaves that
     * to destroy()).
     */
    public void onExitVehicleTestMode() {
        testingVehicle = false;
        // During a temporary test the stage stays until destroy() restores the scene from before
        // init.
        if (temporaryTest) return;
        activity.clear();
        // Reopens the snapshot from startTest, so nothing done on the stage carries back to the
        // vehicle.
        activity.fileManager.open(vehicleJSON);
        activity.fileManager.setCurrentFile(vehicleFile);
        activity.historyManager.save(R.string.open);
    }

    public VehicleClass getCurrentVehicleClass() {
        return currentVehicleClass;
    }

    public void setCurrentVehicleClass(String className) {
        this.currentVehicleClass = new VehicleClass(className);
        enablePieces(className);
    }

    /**
     * The piece menu offers only the pieces that a vehicle of this class can use, or every piece
     * again for a null class.
     */
    private void enablePieces(String className) {
        for (Piece piece : activity.getPieceHelper().getPieces()) {
            String allowed = piece instanceof VehiclePiece ? ((VehiclePiece) piece).getAllowedVehicleClass() : null;
            // A piece is enabled when no class is given, or when it can go into vehicles and
            // either names no class or names this one. For example, with SeaVehicle a VehiclePiece
            // allowed only on LandVehicle is disabled, while a plain piece usable in vehicles
            // stays on.
            piece.setEnabled(className == null || piece.isCanBeUsedInVehicle() && (allowed == null || allowed.equals(className)));
        }
        // Flags the menu so it rebuilds with the new enabled states.
        activity.getPieceMenu().setNeedsUpdate(true);
    }

    public float getBuoyancyFactor() {
        return buoyancyFactor;
    }

    public void setBuoyancyFactor(float buoyancyFactor) {
        this.buoyancyFactor = buoyancyFactor;
    }

    /**
     * The chooser in use, or null; while set, taps choose a piece.
     */
    public void setPieceChooser(PieceChooser pieceChooser) {
        this.pieceChooser = pieceChooser;
    }

    public ContentDialog getMenu() {
        // Built on first use; the single listener below handles every item by its view id.
        if (menu == null) {
            menu = new ContentDialog(activity, R.layout.vehicle_creator_menu);
            View.OnClickListener listener = view -> {
                // Every item closes the menu before acting, undo and redo included.
                menu.dismiss();
                switch (view.getId()) {
                    case R.id.MIVehicleClass:
                        showVehicleClassDialog();
                        break;
                    case R.id.MITestVehicle:
                        showStageSelectDialog();
                        break;
                    case R.id.MISaveVehicle:
                        activity.setDefaultToolSelected();
                        activity.fileManager.saveAsync(success -> {
                            // The preloader closes whether or not the save worked; only a success
                            // shows the toast.
                            activity.preloaderDialog.close();
                            if (success) AppUtils.showToast(activity, R.string.successfully_saved_file);
                        });
                        break;
                    case R.id.MIExitVehicleCreator:
                        activity.setVehicleCreatorManager(null);
                        break;
                    case R.id.BTUndo:
                        activity.historyManager.undo();
                        break;
                    case R.id.BTRedo:
                        activity.historyManager.redo();
                        break;
                }
            };
            // All these ids must exist in vehicle_creator_menu, because findViewById would
            // otherwise return null and setting the listener would fail.
            for (int id : new int[]{R.id.BTUndo, R.id.BTRedo, R.id.MIVehicleClass, R.id.MITestVehicle, R.id.MISaveVehicle, R.id.MIExitVehicleCreator}) {
                menu.findViewById(id).setOnClickListener(listener);
            }
        }
        return menu;
    }

    public void showStageSelectDialog() {
        // A test needs at least one object in the scene, because addVehicleToStage builds the
        // vehicle from the scene's pieces.
        if (!activity.hasObjects()) {
            AppUtils.showToast(activity, R.string.place_vehicle_pieces_first);
            return;
        }
        StageSelectDialog dialog = new StageSelectDialog(activity);
        dialog.setOnConfirmListener(id -> {
            // The chosen id becomes the string used both for the stage asset name and for the
            // stages lookup.
            startTest(id.toString());
            return true;
        });
        dialog.show();
    }

    /**
     * A slider from 0.5 to 2 under the anchor.
     */
    public void showBuoyancyPopupWindow(View anchor) {
        SeekBar seekBar = new SeekBar(activity);
        // Progress 0..150 maps to a factor of 0.5..2.0 in steps of 0.01. For example, factor 1
        // gives progress round(0.5 × 100) = 50, and progress 120 gives 0.5 + 1.2 = 1.7.
        seekBar.setMax(150);
        seekBar.setProgress(Math.round((buoyancyFactor - 0.5f) * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes the factor on every change, so it is kept however the popup is closed.
                buoyancyFactor = 0.5f + progress / 100f;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The popup is four times as wide as the anchor, and the true flag makes it focusable.
        PopupWindow window = new PopupWindow(seekBar, anchor.getWidth() * 4, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0xEEFFFFFF));
        window.showAsDropDown(anchor);
    }

    /**
     * While a piece chooser is set, a tap on a piece is offered to it; a piece it takes is not
     * also selected by the active tool.
     */
    public void onTouchEvent(MotionEvent event) {
        // With no chooser, every touch is ignored here and left to the rest of the activity.
        if (pieceChooser == null) return;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchPoint.start(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touchPoint.update(event);
            // A press that moved counts as a drag, not a tap, and chooses nothing.
            if (touchPoint.isChanged()) return;
            // Casts a ray from the touch through the camera and takes the nearest hit among the
            // scene objects.
            RaycastHit<Object3D> hit = new Raycaster().setFromMotionEventAndCamera(event, activity.getCamera())
                    .intersectObjects(activity.objects);
            // The && order matters: choose is only called for a piece hit, and the tool is only
            // told to cancel after choose accepts.
            if (hit.hasHit && PieceHelper.isPiece(hit.object) && pieceChooser.choose((PieceView) hit.object.getTag())
                    && activity.getActiveTool() != null) {
                activity.getActiveTool().setCancelActionSelection(true);
            }
        }
    }

    /**
     * Returns false when the back press is not handled here. It cancels a piece chooser.
     */
    public boolean onBackPressed() {
        if (pieceChooser == null) return false;
        activity.removeObjectHighlight();
        pieceChooser = null;
        return true;
    }

    private void updateButtons(boolean visible) {
        activity.findViewById(R.id.BTTestVehicle).setVisibility(visible ? View.VISIBLE : View.GONE);
        // The buoyancy button shows only for sea vehicles. Because this reads currentVehicleClass,
        // a class must be set before it runs, as init does.
        activity.findViewById(R.id.BTBuoyancy).setVisibility(visible && currentVehicleClass.isSeaVehicle() ? View.VISIBLE : View.GONE);
    }

    private void showVehicleClassDialog() {
        ContentDialog dialog = new ContentDialog(activity, R.layout.vehicle_class_dialog);
        LinearLayout list = dialog.findViewById(R.id.LLContentList);
        for (String className : VEHICLE_CLASSES) {
            // Rows follow VEHICLE_CLASSES order, each with the class's text and its icon on the
            // left.
            TextView item = new TextView(activity, null, 0, R.style.MenuItem);
            item.setText(VehicleClass.getText(className));
            item.setCompoundDrawablesWithIntrinsicBounds(VehicleClass.getIcon(className), 0, 0, 0);
            item.setTag(className);
            item.setOnClickListener(view -> {
                // Choosing a class refilters the piece menu and shows or hides the buoyancy
                // button; pieces already placed stay as they are.
                setCurrentVehicleClass(className);
                updateButtons(true);
                dialog.dismiss();
            });
            list.addView(item);
        }
        dialog.show();
    }

    private void startTest(String stageId) {
        // Stored so that addVehicleToStage, which runs later from the load callback, finds this
        // stage's spawn point.
        this.stageId = stageId;
        activity.setDefaultToolSelected();
        // Captured before the stage replaces the scene. This JSON is both the base of the test
        // scene and what onExitVehicleTestMode reopens.
        vehicleJSON = activity.fileManager.generateJSONObject(false);
        vehicleFile = activity.fileManager.getCurrentFile();
        // Stages are assets named by id; for example, id 3 opens stages/3.brk. The vehicle is
        // added only after loading completes.
        activity.fileManager.openAsync("stages/" + stageId + ".brk", true, success -> addVehicleToStage());
    }

    /**
     * Adds the vehicle (as a controllable vehicle) and its driver to the opened stage, moves the
     * vehicle onto the stage's spawn point and starts driving.
     */
    private void addVehicleToStage() {
        // Stays at the origin when the stage has no spawn entry.
        Vector3 spawn = new Vector3();
        Piece characterPiece = null;
        // The first CharacterPiece in the piece list becomes the driver.
        for (Piece piece : activity.getPieceHelper().getPieces()) {
            if (piece instanceof CharacterPiece) {
                characterPiece = piece;
                break;
            }
        }
        try {
            JSONArray stages = FileUtils.readJSONArrayFile(activity, R.raw.stages);
            for (int i = 0; i < stages.length(); i++) {
                JSONObject stage = stages.getJSONObject(i);
                // Every matching entry is read; a stage with this id but no spawn keeps the
                // origin.
                if (stage.getString("id").equals(stageId) && stage.has("spawn")) spawn.fromJSONArray(stage.getJSONArray("spawn"));
            }
            // Re-parsing the string gives a separate copy, so the tags and the driver added below
            // never reach vehicleJSON.
            JSONObject json = new JSONObject(vehicleJSON.toString());
            JSONArray pieces = json.getJSONArray("pieces");
            for (int i = 0; i < pieces.length(); i++) {
                // Tags every piece of the edited scene as part of the one vehicle.
                pieces.getJSONObject(i).put("buildingID", VEHICLE_ID);
            }
            // The driver goes in at the origin with rotation [0,0,0,1] and colour -1; its real
            // position is set after the scene opens.
            pieces.put(new JSONObject().put("id", characterPiece.getId()).put("uid", DRIVER_UID).put("color", -1)
                    .put("pos", new JSONArray("[0,0,0]")).put("rot", new JSONArray("[0,0,0,1]")));
            // Links the vehicle id to its class name and buoyancy factor.
            json.put("vehicles", new JSONArray().put(new JSONObject().put("id", VEHICLE_ID)
                    .put("class", currentVehicleClass.className).put("buoyancy_factor", buoyancyFactor)));
            // open is used here, not openAsync, and the loop below reads the opened pieces
            // straight from activity.objects.
            activity.fileManager.open(json);
        } catch (JSONException e) {
            // A malformed stages list or snapshot stops the test with an unchecked exception.
            throw new IllegalStateException(e);
        }

        ArrayList<PieceView> vehiclePieces = new ArrayList<>();
        PieceView driver = null;
        // box gathers the union of all vehicle pieces' bounds, and pieceBox is reused for each
        // piece.
        Box3 box = new Box3(), pieceBox = new Box3();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            // Pieces are told apart by the attributes set in the JSON above: buildingID marks the
            // vehicle and uid marks the driver.
            if (VEHICLE_ID.equals(pieceView.getAttribute("buildingID"))) {
                vehiclePieces.add(pieceView);
                box.union(pieceView.computeBoundingBox(pieceBox));
            } else if (DRIVER_UID.equals(pieceView.getAttribute("uid"))) {
                driver = pieceView;
            }
        }
        Vector3 bottom = box.getCenter();
        bottom.y = box.min.y;
        // The offset moves the bottom centre of the box onto the spawn. For example, a box with x
        // 2..6, y 1..3 and z 0..4 has bottom centre (4,1,2); with spawn (10,0,10) the offset is
        // (6,-1,8).
        Vector3 offset = spawn.clone().sub(bottom);
        for (PieceView pieceView : vehiclePieces) {
            // Moves each collider, then syncs its view mesh; box itself is not moved and keeps the
            // old coordinates.
            pieceView.colliderMesh.position.add(offset);
            pieceView.updateViewMeshTransform();
        }
        // Because box was not moved, offset is added to its max x. The driver then stands one
        // driver width past the vehicle's right side, at the spawn's z, with its centre half its
        // height above the spawn. For example, max x 6, offset 6 and width 1 give x 13.
        driver.colliderMesh.position.set(box.max.x + offset.x + driver.width, spawn.y + driver.height / 2f, spawn.z);
        driver.updateViewMeshTransform();

        // testingVehicle is set before character control mode starts.
        activity.setControllableCharacter(new ControllableCharacter(driver));
        testingVehicle = true;
        activity.setCharacterControlMode(true);
    }
}
