package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;

/**
 * The particle systems shared by the vehicles of a VehicleControlManager (explosions, sparks).
 */
public class ParticleSystems {
    protected final VehicleControlManager manager;
    private ParticleSystem transparentParticleSystem;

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
        throw new UnsupportedOperationException("not written yet");
    }

    public void triggerExplosionParticleEmitters(Vector3 position) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addToScene() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onDestroy() {
        throw new UnsupportedOperationException("not written yet");
    }
}
