/*
 * Configures a one-round cannon with a 1.8 s reload. On each frame it can fire, it first applies
 * recoil to each firing vehicle and triggers muzzle smoke from that vehicle's own particle system,
 * then lets the base update spawn the shell. On impact it triggers an explosion and destroys
 * pieces within a radius of 64. init must run after the pieces are added, because it builds the
 * smoke pools from gunPieces.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import android.graphics.Color;

import androidx.collection.ArraySet;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

public class LightCannonManager extends GunManager {
    private SpriteMaterial material;

    public LightCannonManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);

        reloadTime = 1.8f;
        bulletSpeed = 10000;
        maxBulletTravelDistance = 15000;

        // With a single round, every shot starts a reload.
        setTotalAmmo(1);
    }

    @Override
    public void init() {
        // Sets up the explosion emitters that onImpact triggers.
        vehicleControlList.manager.particleSystems.createExplosionParticleEmitters();

        ParticleEmitter shootSparkParticleEmitter = new ParticleEmitter();
        shootSparkParticleEmitter.setSprite(ParticleSystem.Sprite.SMOKE);
        shootSparkParticleEmitter.setParticleCount(60);
        shootSparkParticleEmitter.setPositionDistribution(ParticleEmitter.Distribution.SPHERE);
        shootSparkParticleEmitter.setRadius(8);
        shootSparkParticleEmitter.positionSpread.set(8);
        shootSparkParticleEmitter.setSize(16, 32, 8);
        shootSparkParticleEmitter.setOpacity(1.0f, 0.8f, 0.6f, 0f);
        shootSparkParticleEmitter.setMaxAge(0.5f);
        shootSparkParticleEmitter.setDuration(0.125f);
        shootSparkParticleEmitter.setColor(Color.YELLOW, Color.RED, Color.RED);

        // The set removes duplicates, so each vehicle gets one "shoot_spark" pool even when it
        // carries several cannons.
        final ArraySet<VehicleControl> vehicleControls = new ArraySet<>();

        for (PieceView pieceView : gunPieces) {
            final Object3D mesh = pieceView.colliderMesh.getParent();
            // The parent of a piece's collider mesh carries its VehicleControl as the tag.
            final VehicleControl vehicleControl = (VehicleControl) mesh.getTag();
            vehicleControls.add(vehicleControl);
        }

        for (VehicleControl vehicleControl : vehicleControls) {
            final ParticleSystem particleSystem = vehicleControl.getParticleSystem();
            particleSystem.addPool("shoot_spark", 4, shootSparkParticleEmitter);
        }
    }

    /**
     * Splits the recoil across the cannons mounted on the same vehicle mesh, so the vehicle's
     * total stays fixed. Two cannons give (0, 30000, -20000) each and (0, 60000, -40000) combined,
     * rotated into the vehicle's orientation and applied at the muzzle. gunAmount is at least 1
     * because the calling piece is in gunPieces.
     */
    private void applyRecoilEffect(Object3D mesh, Vector3 position) {
        int gunAmount = 0;

        for (PieceView pieceView : gunPieces) {
            if (pieceView.colliderMesh.getParent() == mesh) {
                gunAmount++;
            }
        }

        final VehicleControl vehicleControl = (VehicleControl) mesh.getTag();
        final Body vehicleBody = vehicleControl.getVehicleBody();

        final Vector3 leverArm = new Vector3().copy(position).sub(vehicleBody.position);

        impulse.set(0, 60000f / gunAmount, -(40000f / gunAmount));
        impulse.applyQuaternion(vehicleBody.quaternion);
        vehicleBody.applyImpulse(impulse, leverArm);
    }

    @Override
    protected synchronized void update(float deltaTime) {
        // With a one-round magazine, elapsedTime is 0 whenever isCanShoot holds, so super.update
        // fires the shell in the same frame as this recoil and smoke. Every cannon piece is
        // expected to have a Front marker.
        if (isCanShoot()) {
            for (PieceView pieceView : gunPieces) {
                final Marker markerFront = pieceView.piece.getMarkerByName("Front");
                final Object3D mesh = pieceView.colliderMesh.getParent();

                pieceView.viewMesh.getWorldPosition(worldPosition);
                pieceView.viewMesh.getWorldQuaternion(worldQuaternion);
                markerFront.getCenter(localPosition).applyQuaternion(worldQuaternion);
                worldPosition.add(localPosition);

                applyRecoilEffect(mesh, worldPosition);

                // Unlike the world position above, this muzzle position uses the view mesh's own
                // position and rotation, for the particle system that belongs to the vehicle.
                markerFront.getCenter(localPosition).transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                final VehicleControl vehicleControl = (VehicleControl) mesh.getTag();
                final ParticleSystem particleSystem = vehicleControl.getParticleSystem();
                particleSystem.triggerEmitter("shoot_spark", localPosition, emitter -> {
                    // Orients the smoke along the barrel: 150 forward, with a spread of 125 on the
                    // two sideways axes.
                    emitter.velocity.set(0, 0, 150).applyQuaternion(pieceView.viewMesh.quaternion);
                    emitter.velocitySpread.set(125, 125, 0).applyQuaternion(pieceView.viewMesh.quaternion);
                    return true;
                });
            }
        }

        super.update(deltaTime);
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body otherBody) {
        // The bullet is recycled first; its position is still read afterwards for the explosion.
        super.onImpact(bullet, otherBody);

        vehicleControlList.manager.particleSystems.triggerExplosionParticleEmitters(bullet.object.position);

        // A radius of 64 destroys pieces whose radius is up to 256.
        destroyPiecesWithinExplosionRadius(bullet, 64);
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView pieceView, Vector3 position, Quaternion quaternion) {
        // Built once and shared by every shell sprite.
        if (material == null) {
            final Texture texture = new Texture(vehicleControlList.manager.activity, R.drawable.bullet_sprite_1);
            texture.setFilter(Filter.NEAREST);
            material = new SpriteMaterial(texture);
            material.setDepthWrite(false);
            material.setTexture(texture);
        }

        final Sprite object = new Sprite();
        object.setWidth(32);
        object.setHeight(32);
        object.setRenderOrder(1);
        object.setVisible(false);
        object.setMaterial(material);
        bullet.object = object;
    }
}
