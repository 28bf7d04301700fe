package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

/**
 * Minigun.
 */
public class MinigunManager extends GunManager {

    public MinigunManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);
        throw new UnsupportedOperationException("not written yet");
    }
}
