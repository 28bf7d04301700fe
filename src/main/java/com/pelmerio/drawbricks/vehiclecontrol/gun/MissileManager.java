/*
 * Runs after the rocket pod's constructor, so it inherits the box rockets, the explosion pools and
 * the impact handling unchanged. Only the firing numbers and explosionRadius are replaced.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

/**
 * Missile launcher: the rocket pod's rockets, 2 at a time, one per second, 5 s reload, with a
 * longer range and a blast of radius 64.
 */
public class MissileManager extends RocketPodManager {

    public MissileManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);
        reloadTime = 5;
        bulletSpeed = 4000;
        maxBulletTravelDistance = 30000;
        bulletsPerSecond = 1;
        explosionRadius = 64;
        setTotalAmmo(2);
    }
}
