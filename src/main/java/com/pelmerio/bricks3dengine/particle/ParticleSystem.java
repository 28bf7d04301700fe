package com.pelmerio.bricks3dengine.particle;

import android.content.Context;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group of particle emitters drawn by one ParticleMaterial. Emitters are kept in named pools and
 * triggered at a position; update advances them.
 */
public class ParticleSystem {
    private final ParticleMaterial material;
    private final Mesh object;
    private final HashMap<String, ArrayList<ParticleEmitter>> pools = new HashMap<>();

    public ParticleSystem(Context context) {
        this.material = new ParticleMaterial();
        this.object = new Mesh(new Geometry(), material);
    }

    public ParticleMaterial getMaterial() {
        return material;
    }

    public Object3D getObject() {
        return object;
    }

    /**
     * Adds count clones of emitter under name, each dead until triggered.
     */
    public void addPool(String name, int count, ParticleEmitter emitter) {
        ArrayList<ParticleEmitter> pool = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ParticleEmitter clone = emitter.clone();
            clone.setAlive(false);
            pool.add(clone);
        }
        pools.put(name, pool);
    }

    public void triggerEmitter(String name, Vector3 position) {
        triggerEmitter(name, position, null);
    }

    /**
     * Takes a free emitter of the pool, moves it to position and starts it. The listener can set
     * the emitter up first; returning false leaves it untriggered.
     */
    public void triggerEmitter(String name, Vector3 position, OnTriggerListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onDestroy() {
        pools.clear();
        object.onDestroy();
    }

    public enum Sprite {CIRCLE, SMOKE}

    public interface OnTriggerListener {
        boolean onTrigger(ParticleEmitter emitter);
    }
}
