/*
 * Groups the PieceViews that make up one vehicle and keeps running counts of main-rotor engines
 * and camera models as pieces are added and removed. The vehicle class, buoyancy factor and
 * control list ride along with the group. clear empties the piece data and the control list but
 * keeps uniqueId, the class and the buoyancy.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;

import java.util.ArrayList;

/**
 * A vehicle built in the scene: the pieces sharing one building id, its vehicle class and
 * buoyancy, and, once it has been entered, its control list.
 */
public class ControllableVehicle {
    public final String uniqueId;
    /**
     * Not checked for duplicates, so a piece added twice is listed and counted twice.
     */
    public final ArrayList<PieceView> pieces = new ArrayList<>();
    public final ArrayList<PieceView> cameraPieces = new ArrayList<>();
    /**
     * Kept in step with pieces by addPiece and removePiece.
     */
    public int numMainRotorPieces = 0;
    public VehicleClass vehicleClass;
    /**
     * Kept after the vehicle is left, so it can be entered again as it was.
     */
    public VehicleControlList vehicleControlList;
    /**
     * Stays 1 until set.
     */
    private float buoyancyFactor = 1;

    public ControllableVehicle(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public VehicleClass getVehicleClass() {
        return vehicleClass;
    }

    public void setVehicleClass(String className) {
        // Builds a new VehicleClass from the name on every call.
        this.vehicleClass = new VehicleClass(className);
    }

    public float getBuoyancyFactor() {
        return buoyancyFactor;
    }

    public void setBuoyancyFactor(float buoyancyFactor) {
        this.buoyancyFactor = buoyancyFactor;
    }

    public VehicleControlList getVehicleControlList() {
        return vehicleControlList;
    }

    /**
     * Main rotors and cameras are counted as in VehiclePieceGroup.
     */
    public void addPiece(PieceView pieceView) {
        pieces.add(pieceView);
        if (pieceView.piece instanceof VehicleEnginePiece) {
            if (((VehicleEnginePiece) pieceView.piece).category == VehicleEnginePiece.Category.MAIN_ROTOR)
                numMainRotorPieces++;
        } else if (pieceView.piece instanceof ModelPiece && pieceView.piece.getFilename().startsWith("camera")) {
            cameraPieces.add(pieceView);
        }
    }

    public void removePiece(PieceView pieceView) {
        // A piece not in the list changes nothing, so the counts stay right.
        if (!pieces.remove(pieceView)) return;
        if (pieceView.piece instanceof VehicleEnginePiece) {
            if (((VehicleEnginePiece) pieceView.piece).category == VehicleEnginePiece.Category.MAIN_ROTOR)
                numMainRotorPieces--;
        } else {
            // Every non-engine piece is removed from cameraPieces; for non-cameras this finds
            // nothing.
            cameraPieces.remove(pieceView);
        }
    }

    /**
     * Forgets the pieces and the control list; the pieces are added again on the next play.
     */
    public void clear() {
        pieces.clear();
        cameraPieces.clear();
        numMainRotorPieces = 0;
        vehicleControlList = null;
    }
}
