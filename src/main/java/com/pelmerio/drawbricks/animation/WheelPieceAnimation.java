/*
 * Each frame, while the control's list is in use, walks the group's wheel pieces and the physics
 * wheels stored in each one's "wheels" attribute. For a continuous track it moves the links by the
 * rotation of its first wheel. Across all grounded wheels it keeps the lowest skid factor as grip.
 * A grip below 0.8 plays "skid" at a volume set by grip and camera distance; otherwise the sound
 * is stopped.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.piece.ContinuousTrackPiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

import java.util.ArrayList;

/**
 * Turns the wheel pieces of one vehicle control with their physics wheels: the physics wheels
 * spin the pieces, and this carries the links of continuous tracks round with them and plays the
 * skid sound while a wheel of the driven vehicle slides on the ground, louder the less it grips.
 */
public class WheelPieceAnimation extends PieceAnimation {
    protected final VehicleControl vehicleControl;

    public WheelPieceAnimation(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void update(float deltaTime) {
        VehicleControlManager manager = vehicleControl.vehicleControlList.manager;
        // Nothing moves and no sound call is made while the list is not in use.
        if (!vehicleControl.vehicleControlList.isInUse()) return;
        // Starts at full grip, so a vehicle with no wheels on the ground never skids.
        float grip = 1;
        for (PieceView pieceView : vehicleControl.group.wheelPieces) {
            ArrayList<VehicleWheel> wheels = (ArrayList<VehicleWheel>) pieceView.getAttribute("wheels");
            // Pieces whose wheels have not been set yet are skipped.
            if (wheels == null) continue;
            if (pieceView.piece instanceof ContinuousTrackPiece && !wheels.isEmpty()) {
                ((ContinuousTrackPiece) pieceView.piece).moveLinks(pieceView, wheels.get(0).getRotation());
            }
            for (VehicleWheel wheel : wheels) {
                if (wheel.isOnGround()) grip = Math.min(grip, wheel.getSkidFactor());
            }
        }
        // Example: grip 0.5 plays at half the volume given by distance, and grip 0.9 stops the
        // sound.
        if (grip < 0.8f) {
            // Uses the squared distance from the vehicle mesh to the camera, which is the form
            // calculateVolume takes here.
            float distanceSq = vehicleControl.vehicleMesh.position.distanceToSq(manager.cameraWorldPosition);
            manager.soundHandler.play("skid", (1 - grip) * SoundUtils.calculateVolume(distanceSq, 6000));
        } else {
            manager.soundHandler.stop("skid");
        }
    }
}
