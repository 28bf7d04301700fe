/*
 * Fires hidden box-shaped rockets and turns each hit on a body into an explosion. init makes sure
 * the shared explosion pools exist before any rocket can land. onImpact first runs the base
 * handling. Then, only when a body was struck, it plays the explosion at the rocket's position and
 * breaks the pieces within explosionRadius.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

/**
 * Rocket pod: 8 rockets, 4 per second, 3 s reload. A rocket explodes where it hits and breaks
 * the small pieces within radius 32.
 */
public class RocketPodManager extends GunManager {
    /**
     * Protected so that subclasses can change it. MissileManager sets it to 64.
     */
    protected int explosionRadius = 32;
    private Geometry geometry;
    private MeshLambertMaterial material;

    public RocketPodManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);
        reloadTime = 3;
        bulletSpeed = 5000;
        maxBulletTravelDistance = 20000;
        bulletsPerSecond = 4;
        setTotalAmmo(8);
    }

    @Override
    public void init() {
        // The ParticleSystems call adds the pools only once, so every rocket gun may call it.
        vehicleControlList.manager.particleSystems.createExplosionParticleEmitters();
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body otherBody) {
        super.onImpact(bullet, otherBody);
        // Running out of range ends the rocket without an explosion.
        if (otherBody != null) {
            vehicleControlList.manager.particleSystems.triggerExplosionParticleEmitters(bullet.object.position);
            // The same explosionRadius sets how far pieces are broken, so a subclass that widens
            // it widens the damage.
            destroyPiecesWithinExplosionRadius(bullet, explosionRadius);
        }
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView pieceView, Vector3 position, Quaternion quaternion) {
        if (geometry == null) {
            // One geometry and one material are shared by every rocket of this gun and built on
            // the first shot. The box is 6 by 6 by 24, longest along z.
            geometry = new BoxGeometry(6, 6, 24);
            material = new MeshLambertMaterial(0xFF666666);
        }
        Mesh object = new Mesh(geometry, material);
        object.setVisible(false);
        bullet.object = object;
    }
}
