/*
 * Places a catalogue building into the scene one piece per tap, in three AsyncLoader phases.
 * onPreLoad reserves the building id and fixes the target, onLoad loads the pieces, aligns them to
 * the grid and orders them bottom up, and onPostLoad shows the step counter. onTouchEvent counts
 * taps on the UI thread and update drains that count before each frame, adding pieces to the scene
 * and highlighting the newest; the lock on this guards the count between the two threads. finish
 * runs on the UI thread, hands the touches back to the activity and saves the result.
 */
package com.pelmerio.drawbricks.building;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.tool.Cursor3DTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Guides the user through building a catalogue building piece by piece in the main scene. It
 * loads through AsyncLoader and takes every touch while active: a drag turns the camera and a tap
 * places the next piece, lowest layer first. The building stands on the grid at the 3D cursor or
 * around the origin. Its pieces share a building id ("name-n"), and a vehicle is registered under
 * that id once building ends; the back key ends it early, keeping the pieces placed so far.
 */
public class BuildingManager implements AsyncLoader.OnLoadListener {
    /**
     * Colour that update passes to setObjectHighlight for the piece placed last.
     */
    private static final int HIGHLIGHT_COLOR = 0xFFFFFF00;

    private final MainActivity activity;
    private final Building building;
    /**
     * The building's pieces as collider meshes, in the order they are placed.
     */
    private final ArrayList<Object3D> pieces = new ArrayList<>();
    /**
     * Where the bottom centre of the building goes: the 3D cursor, if that tool is active and
     * placed, or else the origin.
     */
    private final Vector3 target = new Vector3();
    /**
     * Set in onPreLoad, so it is fixed before onLoad tags the pieces with it; finish names the
     * vehicle with the same string.
     */
    private String buildingID;
    private TextView hud;
    /**
     * Pieces placed so far, and taps not yet turned into placed pieces (update does that).
     */
    private int step;
    /**
     * Taps counted by onTouchEvent and not yet drained by update; read and reset only under the
     * lock on this.
     */
    private int requestedSteps;
    /**
     * Volatile because update sets and reads it on the GL thread while the back key's dialog sets
     * it on the UI thread; once it is true, update ignores further taps.
     */
    private volatile boolean finished;

    public BuildingManager(MainActivity activity, Building building) {
        this.activity = activity;
        this.building = building;
    }

    @Override
    public void onPreLoad() {
        activity.preloaderDialog.show();
        // The counter moves on here and is not given back when no piece survives loading.
        int id = activity.getNextBuildingID();
        activity.setNextBuildingID(id + 1);
        buildingID = building.getName() + "-" + id;
        // Without an active 3D cursor, or with one that has no position yet, target stays at the
        // origin.
        if (activity.getActiveTool() instanceof Cursor3DTool) {
            Vector3 cursor = ((Cursor3DTool) activity.getActiveTool()).getPosition();
            if (cursor != null) target.copy(cursor);
        }
    }

    @Override
    public void onLoad() {
        Box3 boundingBox = new Box3();
        // Fills pieces and the bounding box of the whole building in the building's own
        // coordinates.
        building.load(activity.getPieceHelper(), boundingBox, pieces);
        // As when a file opens, premium pack pieces stay out unless the pack was bought.
        if (!activity.billingProvider.isPremiumPack1Purchased() && !activity.isVehicleCreatorMode()) {
            pieces.removeIf(object -> BillingConstants.premiumPack1List.contains((int) ((PieceView) object.getTag()).piece.getId()));
        }
        // An empty list stops here; onPostLoad then drops the manager without showing a HUD.
        if (pieces.isEmpty()) return;

        // The bottom centre moves to the target by whole grid units, so the pieces stay on the grid.
        Vector3 offset = boundingBox.getCenter(new Vector3());
        offset.y = boundingBox.min.y;
        // The shift is worked out in SCALE units, target minus bottom centre, and each axis is
        // rounded: a bottom centre 2.4 units left of the target and 1.6 above it gives 2 units
        // right and 2 down, each times SCALE.
        offset.negate().add(target).divide(PieceHelper.SCALE).round().multiply(PieceHelper.SCALE);
        for (Object3D object : pieces) {
            object.position.add(offset);
            ((PieceView) object.getTag()).setAttribute("buildingID", buildingID);
        }
        // Stable sort: bottom up, and in file order within a layer.
        Box3 box = new Box3();
        // Each piece's key is the rounded bottom of its own box. One box is reused for every
        // piece, which works because comparingInt reads each key out as an int before the next
        // call.
        pieces.sort(Comparator.comparingInt(object -> Math.round(((PieceView) object.getTag()).computeBoundingBox(box).min.y)));
    }

    @Override
    public void onPostLoad() {
        activity.preloaderDialog.close();
        if (pieces.isEmpty()) {
            activity.setBuildingManager(null);
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        hud = (TextView) LayoutInflater.from(activity).inflate(R.layout.building_hud, content, false);
        // Added on top of the activity's whole content view, so finish can remove it again through
        // its parent.
        content.addView(hud);
        updateHUD();
        AppHelpDialog.show(activity, "building");
        activity.render();
    }

    /**
     * Runs on the UI thread.
     */
    public void onTouchEvent(MotionEvent event) {
        // Every touch also reaches the orbit controls, so a drag turns the camera while touchPoint
        // tracks whether the finger moved.
        activity.getOrbitControls().onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activity.touchPoint.start(event);
                break;
            case MotionEvent.ACTION_MOVE:
                activity.touchPoint.update(event);
                break;
            case MotionEvent.ACTION_UP:
                activity.touchPoint.update(event);
                // Only a touch that did not move counts as a tap; several quick taps can pile up
                // before the next frame.
                if (!activity.touchPoint.isChanged()) {
                    synchronized (this) {
                        requestedSteps++;
                    }
                }
                break;
        }
    }

    /**
     * Runs on the GL thread before each frame is drawn, so pieces join the scene between frames.
     */
    public void update(float delta) {
        int count;
        synchronized (this) {
            count = requestedSteps;
            requestedSteps = 0;
        }
        // The count is cleared before this check, so taps made before the HUD exists or after
        // finishing are thrown away, not kept for later.
        if (count == 0 || finished || hud == null) return;

        PieceHelper pieceHelper = activity.getPieceHelper();
        PieceView last = null;
        // Each queued tap places one piece, stopping at the end of the list: three taps with two
        // pieces left place two.
        for (; count > 0 && step < pieces.size(); count--) {
            last = (PieceView) pieces.get(step++).getTag();
            pieceHelper.addToScene(last);
            last.updateViewMeshTransform();
            activity.objects.add(last.colliderMesh);
        }
        if (last == null) return;
        // An instanced piece shares its mesh with others, so the highlight also names its
        // sub-mesh.
        if (last.instancedMesh != null) {
            activity.setObjectHighlight(last.instancedMesh, last.subMeshId, HIGHLIGHT_COLOR);
        } else {
            activity.setObjectHighlight(last.viewMesh, HIGHLIGHT_COLOR);
        }

        if (step == pieces.size()) {
            // Set here on the GL thread before finish is posted, so frames drawn while finish
            // waits for the UI thread place nothing more.
            finished = true;
            activity.runOnUiThread(() -> {
                finish();
                AppUtils.showToast(activity, R.string.building_complete);
            });
        } else {
            activity.runOnUiThread(this::updateHUD);
        }
    }

    public void onBackPressed() {
        // Confirming ends building at once. Pieces already placed stay in the scene, and finish
        // saves them when at least one was placed.
        ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_stop_building, value -> {
            finished = true;
            finish();
            return true;
        });
    }

    private void updateHUD() {
        hud.setText(activity.getString(R.string.building_step_n_of_n, step, pieces.size()));
    }

    /**
     * Runs on the UI thread. Frees the touches, and records the building in history and, for a
     * vehicle, among the activity's vehicles, unless no piece was placed.
     */
    private void finish() {
        // Completion and the back key's dialog may both end it.
        if (hud.getParent() == null) return;
        activity.setBuildingManager(null);
        ((ViewGroup) hud.getParent()).removeView(hud);
        activity.removeObjectHighlight();
        if (step > 0) {
            if (building.isVehicle()) {
                // The vehicle is keyed by buildingID, the attribute that every piece of this
                // building carries.
                ControllableVehicle vehicle = new ControllableVehicle(buildingID);
                vehicle.setVehicleClass(building.getVehicleClass());
                vehicle.setBuoyancyFactor(building.getBuoyancyFactor());
                activity.controllableVehicles.add(vehicle);
            }
            activity.historyManager.save(R.string.build);
        }
        activity.render();
    }
}
