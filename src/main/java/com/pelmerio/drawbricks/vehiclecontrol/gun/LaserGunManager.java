/*
 * Configures a fast-firing laser with a 30-round magazine, a 1.4 s reload and spawn points
 * scattered over the muzzle disc. init registers a pool of red spark emitters in the shared
 * transparent particle system. onImpact triggers those sparks, pushes dynamic bodies along the
 * bullet's travel direction and then recycles the bullet through the base class. Every bullet is
 * an elongated sprite drawn with one lazily built material.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

public class LaserGunManager extends GunManager {
    private SpriteMaterial material;

    public LaserGunManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);

        reloadTime = 1.4f;
        bulletSpeed = 10000;
        maxBulletTravelDistance = 20000;
        bulletsPerSecond = 4;
        randomizeBullet = true;

        // Sets both the capacity and the current ammo, so the gun starts with a full magazine.
        setTotalAmmo(30);
    }

    @Override
    public void init() {
        final ParticleSystem effectParticleSystem = vehicleControlList.manager.particleSystems.getTransparentParticleSystem();

        final ParticleEmitter impactSparkParticleEmitter = new ParticleEmitter();
        impactSparkParticleEmitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        impactSparkParticleEmitter.setAccelerationDistribution(ParticleEmitter.Distribution.BOX);
        impactSparkParticleEmitter.setMaxAge(0.5f);
        impactSparkParticleEmitter.setDuration(0.05f);
        impactSparkParticleEmitter.setRadius(16);
        impactSparkParticleEmitter.velocity.set(250);
        impactSparkParticleEmitter.acceleration.set(0, -150, 0);
        impactSparkParticleEmitter.setSize(32, 0);
        impactSparkParticleEmitter.setOpacity(1, 0);
        impactSparkParticleEmitter.setColor(0xFF1744);
        impactSparkParticleEmitter.setParticleCount(100);

        // Registers the emitter under the key that onImpact triggers.
        effectParticleSystem.addPool("impact_spark", 5, impactSparkParticleEmitter);
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body otherBody) {
        // Without a body that was hit, no sparks or push are produced, but the base class still
        // recycles the bullet.
        if (otherBody != null) {
            final ParticleSystem effectParticleSystem = vehicleControlList.manager.particleSystems.getTransparentParticleSystem();
            effectParticleSystem.triggerEmitter("impact_spark", bullet.object.position);

            if (otherBody.getType() == Body.Type.DYNAMIC) {
                // Pushes along the bullet's direction of travel with a fixed magnitude of 20000.
                // The lever arm from the body's center to the hit point lets the hit body spin.
                impulse.copy(bullet.velocity)
                        .normalize()
                        .multiply(20000);

                localPosition.copy(bullet.object.position).sub(otherBody.position);
                otherBody.applyImpulse(impulse, localPosition);
            }
        }

        // Called last, so the effects above read the bullet's position before it goes back to the
        // pool.
        super.onImpact(bullet, otherBody);
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView pieceView, Vector3 position, Quaternion quaternion) {
        // Built once and shared by every laser bullet.
        if (material == null) {
            final Texture texture = new Texture(vehicleControlList.manager.activity, R.drawable.bullet_sprite_3);
            texture.setFilter(Filter.LINEAR);
            material = new SpriteMaterial(texture);
            material.setTransparent(true);
            material.setPremultipliedAlpha(true);
        }

        final Sprite object = new Sprite();
        object.setWidth(114);
        object.setHeight(16);
        object.setDirection(new Vector3(0, 0, 1));
        object.setRenderOrder(1);
        object.setVisible(false);
        object.setMaterial(material);

        bullet.object = object;
    }
}
