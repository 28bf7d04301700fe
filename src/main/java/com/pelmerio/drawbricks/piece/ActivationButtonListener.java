package com.pelmerio.drawbricks.piece;

import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

/**
 * A piece driven by the vehicle HUD's activation button.
 */
public interface ActivationButtonListener {

    /**
     * The button group this view answers to; 0 or less means none.
     */
    int getActivationGroup(VehicleControlManager manager, PieceView pieceView);

    /**
     * Called every frame while the view's group is the selected one.
     */
    void onButtonPress(VehicleControlManager manager, VehicleControlList list, PieceView pieceView);
}
