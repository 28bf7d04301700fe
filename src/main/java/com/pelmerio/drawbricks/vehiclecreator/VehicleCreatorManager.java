package com.pelmerio.drawbricks.vehiclecreator;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

/**
 * The vehicle creator mode of MainActivity: the vehicle file being edited, its class and
 * buoyancy, its menu, and test drives on a stage.
 */
public class VehicleCreatorManager {
    protected final MainActivity activity;
    private String filename;
    private String stageId;
    private boolean temporaryTest = false;
    private VehicleClass currentVehicleClass;
    private float buoyancyFactor = 1;
    private PieceChooser pieceChooser;

    public VehicleCreatorManager(MainActivity activity) {
        this.activity = activity;
    }

    public void init() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void destroy() {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    public void onExitVehicleTestMode() {
        throw new UnsupportedOperationException("not written yet");
    }

    public VehicleClass getCurrentVehicleClass() {
        return currentVehicleClass;
    }

    public void setCurrentVehicleClass(String className) {
        this.currentVehicleClass = new VehicleClass(className);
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
        throw new UnsupportedOperationException("not written yet");
    }

    public void showStageSelectDialog() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void showBuoyancyPopupWindow(View anchor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onTouchEvent(MotionEvent event) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Returns false when the back press is not handled here.
     */
    public boolean onBackPressed() {
        throw new UnsupportedOperationException("not written yet");
    }
}
