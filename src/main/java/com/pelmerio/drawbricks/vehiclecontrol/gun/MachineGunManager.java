package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

/**
 * Machine gun.
 */
public class MachineGunManager extends GunManager {

    public MachineGunManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);
        throw new UnsupportedOperationException("not written yet");
    }
}
