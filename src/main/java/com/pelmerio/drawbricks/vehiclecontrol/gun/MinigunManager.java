/*
 * Inherits the machine gun's sprite bullets, speed and range. After the superclass constructor
 * runs, it overrides only the reload time, rate and ammo, and turns on randomizeBullet. Its
 * setTotalAmmo call replaces the 60 rounds set by the parent.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

/**
 * Minigun: the machine gun's bullets at 20 volleys per second, 200 rounds, 3 s reload, spread
 * over the muzzle.
 */
public class MinigunManager extends MachineGunManager {

    public MinigunManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);
        reloadTime = 3;
        bulletsPerSecond = 20;
        randomizeBullet = true;
        setTotalAmmo(200);
    }
}
