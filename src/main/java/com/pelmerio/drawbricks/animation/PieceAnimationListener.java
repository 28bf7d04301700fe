/*
 * Implemented by pieces that animate in a driven vehicle. onCreateAnimation sets up the animation
 * for one piece view of a vehicle control, and onRemoveAnimation tears it down for the same view
 * and control.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

/**
 * A piece that animates while it is part of a driven vehicle.
 */
public interface PieceAnimationListener {

    void onCreateAnimation(VehicleControlManager manager, VehicleControl vehicleControl, PieceView pieceView);

    void onRemoveAnimation(VehicleControlManager manager, VehicleControl vehicleControl, PieceView pieceView);
}
