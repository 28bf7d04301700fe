/*
 * Runs a pooled CPU particle simulation whose results live in one shared Geometry and
 * ParticleMaterial, drawn as a single Mesh. addPool appends slots to every attribute buffer, and
 * triggerEmitter arms a free emitter. update, called with each frame's time step, ages every live
 * slot, retires emitters whose duration has passed, and calls spawn to refill dead slots; spawn
 * writes fresh attributes and flags the buffers for upload. The point and vector fields are
 * scratch space shared by spawn and its helpers.
 */
package com.pelmerio.bricks3dengine.particle;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group of particle emitters drawn by one ParticleMaterial. Emitters are kept in named pools and
 * triggered at a position; update ages the particles and spawns new ones. Each emitter owns
 * particleCount consecutive particle slots from its attributeOffset. Per particle, as the particle
 * shader reads them: position (geometry), the spawn point; velocity (xyz, w = opacity at the four
 * life keys 0, 1/3, 2/3 and 1, each 0-63, packed as k0 + k1 * 64 + k2 * 4096 + k3 * 262144);
 * acceleration (xyz); size at the four keys; particleColor, the colour at the four keys as
 * 0xRRGGBB in a float; parameters (alive 0 or 1, age and maxAge in seconds, Sprite ordinal).
 */
public class ParticleSystem {
    private final ParticleMaterial material;
    private final Geometry geometry = new Geometry();
    private final Mesh object;
    private final HashMap<String, ArrayList<ParticleEmitter>> pools = new HashMap<>();
    /**
     * Scratch vectors: spawn writes the spawn point into point, and randomMotion reads it to aim
     * outward motion, leaving the result in vector.
     */
    private final Vector3 point = new Vector3(), vector = new Vector3();
    /**
     * Total slots handed out so far, which is also the first slot of the next pool.
     */
    private int particleCount;

    public ParticleSystem(Context context) {
        this.material = new ParticleMaterial();
        this.object = new Mesh(geometry, material);
    }

    public ParticleMaterial getMaterial() {
        return material;
    }

    public Object3D getObject() {
        return object;
    }

    /**
     * Adds count clones of emitter under name, each dead until triggered, and gives each its
     * particle slots.
     */
    public void addPool(String name, int count, ParticleEmitter emitter) {
        ArrayList<ParticleEmitter> pool = new ArrayList<>(count);
        int added = 0;
        for (int i = 0; i < count; i++) {
            ParticleEmitter clone = emitter.clone();
            clone.setAlive(false);
            clone.parent = this;
            // Emitters get consecutive slot ranges: with 10 slots already taken and a pool of
            // three 5-particle emitters, the offsets are 10, 15 and 20.
            clone.attributeOffset = particleCount + added;
            // activationIndex is a fractional cursor into the emitter's range, starting at its
            // first slot.
            clone.activationIndex = clone.attributeOffset;
            added += clone.particleCount;
            pool.add(clone);
        }
        // Grows every per-particle buffer by the new slots, filled with zeros so their alive flag
        // reads 0. All six grow together, so slot i means the same particle in each.
        FloatArrayBuffer[] buffers = {geometry.vertices, material.velocity, material.acceleration, material.sizes, material.colors, material.parameters};
        for (FloatArrayBuffer buffer : buffers) {
            buffer.addAll(new float[added * buffer.getItemSize()]);
        }
        particleCount += added;
        pools.put(name, pool);
    }

    public void triggerEmitter(String name, Vector3 position) {
        triggerEmitter(name, position, null);
    }

    /**
     * Takes a free emitter of the pool, moves it to position and starts it. The listener can set
     * the emitter up first; returning false leaves it untriggered. An emitter is free once it has
     * stopped and its last particle has died; nothing happens when none is.
     */
    public void triggerEmitter(String name, Vector3 position, OnTriggerListener listener) {
        ArrayList<ParticleEmitter> pool = pools.get(name);
        if (pool == null) return;
        for (ParticleEmitter emitter : pool) {
            // Skips emitters that are still emitting or still have particles in flight, so a
            // reused emitter never overwrites visible particles.
            if (emitter.alive || hasLiveParticles(emitter)) continue;
            // The position is set before the listener runs, so the listener sees where the emitter
            // will fire. On false, the new position stays but the emitter remains idle.
            emitter.position.copy(position);
            if (listener != null && !listener.onTrigger(emitter)) return;
            emitter.age = 0;
            // Restarting from the first slot and recomputing the rate picks up whatever the
            // listener changed.
            emitter.activationIndex = emitter.attributeOffset;
            emitter.calculateParticlesPerSecond();
            emitter.alive = true;
            return;
        }
    }

    private boolean hasLiveParticles(ParticleEmitter emitter) {
        float[] parameters = material.parameters.array();
        for (int i = emitter.attributeOffset, end = i + emitter.particleCount; i < end; i++) {
            // parameters has a stride of 4, and its first float is the alive flag.
            if (parameters[i * 4] != 0) return true;
        }
        return false;
    }

    /**
     * Advances every emitter by deltaTime seconds: particles age and die at maxAge, and a live
     * emitter spawns particlesPerSecond × activeMultiplier particles a second into its free slots
     * until its duration (if above 0) has passed.
     */
    public void update(float deltaTime) {
        // With nothing allocated yet, parameters may be empty.
        if (particleCount == 0) return;
        float[] parameters = material.parameters.array();
        for (ArrayList<ParticleEmitter> pool : pools.values()) {
            for (ParticleEmitter emitter : pool) {
                int start = emitter.attributeOffset, end = start + emitter.particleCount;
                for (int i = start; i < end; i++) {
                    int index = i * 4;
                    if (parameters[index] == 0) continue;
                    float age = parameters[index + 1] + deltaTime;
                    // A particle dies on reaching maxAge, and its age is reset to 0 so the slot
                    // reads as fresh.
                    if (age >= parameters[index + 2]) {
                        parameters[index] = 0;
                        age = 0;
                    }
                    parameters[index + 1] = age;
                }
                if (!emitter.alive) continue;
                // A duration of 0 or below means emit forever. Past the duration the emitter
                // stops, but its particles live out their age.
                if (emitter.duration > 0 && emitter.age > emitter.duration) {
                    emitter.alive = false;
                    emitter.age = 0;
                    continue;
                }
                // Fractional particles carry over in activationIndex: at 30 per second, multiplier
                // 1 and 1/60 s, count is 0.5, so a new slot is reached every other frame.
                float count = emitter.particlesPerSecond * emitter.activeMultiplier * deltaTime;
                int first = (int) emitter.activationIndex;
                // Clamped to the range end so one step never spills into the next emitter's slots.
                // For example, activationIndex 3.5 and count 2 give first 3, last 5.5 and spawned
                // 3, covering slots 3, 4 and 5.
                float last = Math.min(emitter.activationIndex + count, end);
                int spawned = (int) Math.ceil(last - first);
                for (int i = first; i < last; i++) {
                    // Only dead slots are refilled; a particle still alive in its cursor slot is
                    // left to finish.
                    if (parameters[i * 4] == 0) {
                        // Particles spawned in one step are spread over its time.
                        spawn(emitter, i, spawned > 0 ? deltaTime * (i - first) / spawned : 0);
                    }
                }
                emitter.activationIndex += count;
                // Wraps to the first slot; any fractional overshoot beyond end is dropped.
                if (emitter.activationIndex >= end) emitter.activationIndex = start;
                emitter.age += deltaTime;
            }
        }
        // Ages change every step, so parameters is always flagged, while the other buffers are
        // flagged only by spawn.
        material.parameters.setNeedsUpdate(true);
    }

    private void spawn(ParticleEmitter emitter, int i, float age) {
        ParticleEmitter.Distribution distribution = emitter.positionDistribution;
        // Box: emitter.position plus a centred random part of positionSpread on each axis. Sphere:
        // a random direction scaled to radius plus a centred part of positionSpread.x. Any other
        // distribution is placed on a disc facing discDirection.
        if (distribution == ParticleEmitter.Distribution.BOX) {
            randomInBox(emitter.position, emitter.positionSpread, point);
        } else if (distribution == ParticleEmitter.Distribution.SPHERE) {
            float radius = emitter.radius + emitter.positionSpread.x * random();
            randomDirection(point).multiply(radius).add(emitter.position);
        } else {
            ParticleUtils.randomVector3OnDisc(emitter.position, emitter.discDirection, emitter.radius, emitter.positionSpread.x, point);
        }
        geometry.vertices.set(i, point.x, point.y, point.z);
        // randomMotion leaves its result in vector, so the acceleration is copied out before the
        // velocity call overwrites it.
        randomMotion(emitter, emitter.accelerationDistribution, emitter.acceleration, emitter.accelerationSpread);
        material.acceleration.set(i, vector.x, vector.y, vector.z);

        // One size offset and one colour offset per channel are drawn per particle and applied to
        // all four keys, so the shape of the particle's curve is kept.
        float sizeOffset = emitter.sizeSpread * random();
        float[] colorOffsets = {emitter.colorSpread * random() * 255, emitter.colorSpread * random() * 255, emitter.colorSpread * random() * 255};
        int opacity = 0;
        // Keys run from 3 down to 0 so that, after the shifts, key 0 ends up in the lowest six
        // bits: opacities {1, 0.5, 0, 0} give 63 + 32 × 64 = 2111.
        for (int k = 3; k >= 0; k--) {
            material.sizes.put(i * 4 + k, Math.max(0, emitter.size[k] + sizeOffset));
            int rgb = 0;
            for (int channel = 0; channel < 3; channel++) {
                int shift = 16 - channel * 8;
                // Each channel is taken from 0xRRGGBB with shift 16, 8 or 0, moved by up to
                // ±colorSpread × 127.5, and clamped to 0-255.
                float value = ((emitter.color[k] >> shift) & 0xFF) + colorOffsets[channel];
                rgb |= Math.round(Math.max(0, Math.min(255, value))) << shift;
            }
            material.colors.put(i * 4 + k, rgb);
            opacity = opacity << 6 | Math.round(Math.max(0, Math.min(1, emitter.opacity[k])) * 63);
        }
        // Both motion vectors are drawn after point is set, because the sphere and disc
        // distributions aim from the emitter through point.
        randomMotion(emitter, emitter.velocityDistribution, emitter.velocity, emitter.velocitySpread);
        material.velocity.set(i, vector.x, vector.y, vector.z, opacity);
        // Writes alive = 1 with the staggered starting age; maxAge is read from the emitter at
        // spawn time.
        material.parameters.set(i, 1, age, emitter.maxAge, emitter.sprite.ordinal());
        geometry.vertices.setNeedsUpdate(true);
        material.velocity.setNeedsUpdate(true);
        material.acceleration.setNeedsUpdate(true);
        material.sizes.setNeedsUpdate(true);
        material.colors.setNeedsUpdate(true);
    }

    /**
     * Box: base plus a random part of spread on each axis. Sphere and disc: outwards from the
     * emitter through the particle at the speed base.x plus a random part of spread.x.
     */
    private void randomMotion(ParticleEmitter emitter, ParticleEmitter.Distribution distribution, Vector3 base, Vector3 spread) {
        if (distribution == ParticleEmitter.Distribution.BOX) {
            randomInBox(base, spread, vector);
        } else {
            // A particle exactly at the emitter has no outward direction, so a random direction is
            // used instead of normalising a zero vector.
            vector.subVectors(point, emitter.position);
            if (vector.lengthSq() == 0) randomDirection(vector);
            vector.normalize().multiply(base.x + spread.x * random());
        }
    }

    private static void randomInBox(Vector3 base, Vector3 spread, Vector3 target) {
        target.set(base.x + spread.x * random(), base.y + spread.y * random(), base.z + spread.z * random());
    }

    private static Vector3 randomDirection(Vector3 target) {
        // A uniform z in [-1, 1] with a uniform angle spreads points evenly over the unit sphere;
        // r is the radius of the ring at that height.
        float z = (float) Math.random() * 2 - 1, angle = (float) (Math.random() * Math.PI * 2);
        float r = (float) Math.sqrt(1 - z * z);
        return target.set(r * (float) Math.cos(angle), r * (float) Math.sin(angle), z);
    }

    /**
     * A random value in [-0.5, 0.5).
     */
    private static float random() {
        return (float) Math.random() - 0.5f;
    }

    public void onDestroy() {
        for (ArrayList<ParticleEmitter> pool : pools.values()) {
            // Each emitter gets onRemove before the pools are cleared.
            for (ParticleEmitter emitter : pool) emitter.onRemove();
        }
        pools.clear();
        particleCount = 0;
        // Frees the shared geometry and material through Object3D.onDestroy.
        object.onDestroy();
    }

    public enum Sprite {CIRCLE, SMOKE}

    public interface OnTriggerListener {
        boolean onTrigger(ParticleEmitter emitter);
    }
}
