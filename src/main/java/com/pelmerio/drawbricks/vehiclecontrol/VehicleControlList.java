package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.gun.GunManagers;

import java.util.ArrayList;

/**
 * The vehicle controls of one controllable vehicle: one per group of pieces that moves as a body,
 * with the constraints between them, its guns, engines and activation-button pieces. The first
 * control holds the driver seat.
 */
public class VehicleControlList {
    public final VehicleControlManager manager;
    public final ControllableVehicle controllableVehicle;
    public VehicleControl[] vehicleControls;
    public ConstraintManager constraintManager;
    public final GunManagers gunManagers = new GunManagers(this);
    public final ArrayList<PieceView> activationButtonListeners = new ArrayList<>();
    public final ArrayList<PieceView> connectorPieces = new ArrayList<>();
    /**
     * Powered engines by engine sound name.
     */
    public final ArrayAssoc<ArrayList<VehicleEngine>> engineMap = new ArrayAssoc<>();

    public VehicleControlList(VehicleControlManager manager, ControllableVehicle controllableVehicle) {
        this.manager = manager;
        this.controllableVehicle = controllableVehicle;
    }

    public VehicleControl[] getVehicleControls() {
        return vehicleControls;
    }

    /**
     * Whether this is the list of the vehicle being driven.
     */
    public boolean isInUse() {
        return manager.vehicleControlList == this;
    }

    /**
     * Splits the vehicle's pieces into groups and creates their vehicle controls.
     */
    public void preLoad() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Builds the bodies, vehicles, constraints and guns.
     */
    public void load() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setupDriverSeatPiece() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onAddEngine(VehicleEngine vehicleEngine) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void destroyPiece(PieceView pieceView) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Breaks the piece off its vehicle and removes it after time seconds.
     */
    public void destroyPiece(PieceView pieceView, int time) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void destroy() {
        throw new UnsupportedOperationException("not written yet");
    }
}
