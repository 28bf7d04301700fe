package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

/**
 * Missile launcher.
 */
public class MissileManager extends GunManager {

    public MissileManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);
        throw new UnsupportedOperationException("not written yet");
    }
}
