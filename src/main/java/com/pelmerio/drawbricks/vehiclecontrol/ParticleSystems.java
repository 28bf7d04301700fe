/*
 * Keeps one transparent particle system per manager, created on first use, and adds the explosion
 * fire and smoke pools to it on demand. Every caller reaches that same instance through
 * getTransparentParticleSystem, so creating pools, adding the system to the scene and triggering
 * effects can happen in any order. A trigger is ignored until the pools exist. update and
 * onDestroy accept a system that was never built, and onDestroy clears the creation flag, so the
 * next request adds the pools again to a fresh system.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;

/**
 * The particle systems shared by the vehicles of a VehicleControlManager (explosions, sparks).
 */
public class ParticleSystems {
    /**
     * Read only inside later calls, never in the constructor.
     */
    protected final VehicleControlManager manager;
    /**
     * Null until first requested, and null again after onDestroy.
     */
    private ParticleSystem transparentParticleSystem;
    /**
     * Set before the pools are built so that any repeated call returns at once. Only onDestroy
     * clears it.
     */
    private boolean explosionsCreated = false;

    /**
     * Runs while the manager is being constructed, so it must not read the manager's fields.
     */
    public ParticleSystems(VehicleControlManager manager) {
        this.manager = manager;
    }

    public ParticleSystem getTransparentParticleSystem() {
        if (transparentParticleSystem == null) {
            transparentParticleSystem = new ParticleSystem(manager.activity);
        }
        return transparentParticleSystem;
    }

    /**
     * Adds the explosion pools once, however many guns ask for them.
     */
    public void createExplosionParticleEmitters() {
        if (explosionsCreated) return;
        explosionsCreated = true;
        ParticleEmitter fire = new ParticleEmitter();
        fire.setDistribution(ParticleEmitter.Distribution.SPHERE);
        fire.setRadius(24);
        fire.velocity.set(200);
        fire.setSize(64, 96, 16);
        fire.setOpacity(1, 0.8f, 0);
        fire.setColor(0xFFFFCC00, 0xFFFF4400, 0xFF333333);
        fire.setMaxAge(0.8f);
        fire.setDuration(0.1f);
        fire.setParticleCount(60);
        ParticleEmitter smoke = new ParticleEmitter();
        smoke.setSprite(ParticleSystem.Sprite.SMOKE);
        smoke.setDistribution(ParticleEmitter.Distribution.SPHERE);
        smoke.setRadius(32);
        smoke.velocity.set(60);
        smoke.acceleration.set(0, 80, 0);
        smoke.setSize(64, 160);
        smoke.setOpacity(0.7f, 0);
        smoke.setColor(0xFF555555, 0xFF222222);
        smoke.setMaxAge(2);
        smoke.setDuration(0.2f);
        smoke.setParticleCount(40);
        // Goes through the getter so that the system exists even if nothing asked for it earlier.
        ParticleSystem particleSystem = getTransparentParticleSystem();
        particleSystem.addPool("explosion", 4, fire);
        particleSystem.addPool("explosion_smoke", 4, smoke);
    }

    public void triggerExplosionParticleEmitters(Vector3 position) {
        // While the flag is set, the pools were added through the getter, so
        // transparentParticleSystem is not null here.
        if (!explosionsCreated) return;
        transparentParticleSystem.triggerEmitter("explosion", position);
        transparentParticleSystem.triggerEmitter("explosion_smoke", position);
    }

    public void addToScene() {
        // Creates the system if needed, so it can join the scene before any explosion pools exist.
        manager.activity.getScene().addChild(getTransparentParticleSystem().getObject());
    }

    public void update(float deltaTime) {
        if (transparentParticleSystem != null) transparentParticleSystem.update(deltaTime);
    }

    public void onDestroy() {
        if (transparentParticleSystem != null) {
            // Detaches the render object from the scene before the system is destroyed. Nulling
            // the field makes the next getter call build a new system.
            transparentParticleSystem.getObject().remove();
            transparentParticleSystem.onDestroy();
            transparentParticleSystem = null;
        }
        explosionsCreated = false;
    }
}
