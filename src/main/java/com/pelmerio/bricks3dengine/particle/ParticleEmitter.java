/*
 * Holds the settings and runtime state of one emitter inside a ParticleSystem. The settings cover
 * spawn position, velocity and acceleration, each with a spread and a distribution shape,
 * four-entry curves for color, size and opacity, and the particle count and lifetimes. A parent
 * system sets parent and attributeOffset, the first slot this emitter owns in the material's
 * parameters buffer. reset(true) zeroes those slots, onRemove clears the link and the runtime
 * state, and calculateParticlesPerSecond derives the spawn rate from count and lifetime.
 */
package com.pelmerio.bricks3dengine.particle;

import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ParticleEmitter {
    public final Vector3 position = new Vector3(), positionSpread = new Vector3(), acceleration = new Vector3(),
            accelerationSpread = new Vector3(), velocity = new Vector3(), velocitySpread = new Vector3();
    protected int[] color;
    protected ParticleSystem parent;
    protected Distribution positionDistribution, velocityDistribution, accelerationDistribution;
    protected int particleCount;
    protected float colorSpread;
    protected float[] opacity;
    protected boolean alive;
    /**
     * A duration of 0 or less means the rate is based on maxAge alone, as
     * calculateParticlesPerSecond shows.
     */
    protected float duration, particlesPerSecond, elapsedTime, age;
    protected byte activeMultiplier;
    protected float maxAge, radius;
    protected boolean usePool;
    protected float[] size;
    protected float sizeSpread;
    protected ParticleSystem.Sprite sprite;
    protected String name;
    /**
     * -1 while the emitter has no slots in a parent system; onRemove restores it.
     */
    protected int attributeOffset;
    protected float activationIndex;
    protected float angle, angleSpread;
    protected Vector3 discDirection;
    private Object tag;

    public ParticleEmitter() {
        this.positionDistribution = Distribution.BOX;
        this.accelerationDistribution = this.velocityDistribution = Distribution.BOX;
        this.sprite = ParticleSystem.Sprite.CIRCLE;
        // This shares the Vector3.up instance, and setDiscDirection also stores the given vector
        // itself; only clone takes a copy.
        this.discDirection = Vector3.up;
        this.radius = 10;
        this.duration = 0;
        this.particleCount = 100;
        this.maxAge = 3;
        this.color = new int[]{-1, -1, -1, -1};
        this.colorSpread = 0;
        this.size = new float[]{1, 1, 1, 1};
        this.sizeSpread = 0;
        this.opacity = new float[]{1, 1, 1, 1};
        this.angle = 0;
        this.angleSpread = 0;
        this.alive = true;
        this.usePool = false;
        this.name = "";
        this.activeMultiplier = 1;

        // Runtime values that a parent system assigns and that onRemove puts back.
        this.attributeOffset = -1;
        this.activationIndex = -1;
        this.particlesPerSecond = 0;
        this.elapsedTime = 0;
        this.age = 0;
    }

    /**
     * The field keeps pointing at its existing array; ParticleUtils receives it as the target.
     */
    public void setOpacity(float... opacity) {
        ParticleUtils.interpolateFloatArray(opacity, this.opacity);
    }

    public void setColor(int... color) {
        ParticleUtils.interpolateColorArray(color, this.color);
    }

    public void setColorSpread(float colorSpread) {
        this.colorSpread = colorSpread;
    }

    public void setSize(float... size) {
        ParticleUtils.interpolateFloatArray(size, this.size);
    }

    public void setSizeSpread(float sizeSpread) {
        this.sizeSpread = sizeSpread;
    }

    @SuppressWarnings("unused")
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setAngleSpread(float angleSpread) {
        this.angleSpread = angleSpread;
    }

    public void setDistribution(Distribution distribution) {
        this.positionDistribution = distribution;
        this.accelerationDistribution = distribution;
        this.velocityDistribution = distribution;
    }

    public void setPositionDistribution(Distribution positionDistribution) {
        this.positionDistribution = positionDistribution;
    }

    public void setAccelerationDistribution(Distribution accelerationDistribution) {
        this.accelerationDistribution = accelerationDistribution;
    }

    public void setVelocityDistribution(Distribution velocityDistribution) {
        this.velocityDistribution = velocityDistribution;
    }

    public void setParticleCount(int particleCount) {
        this.particleCount = particleCount;
    }

    public void setDuration(float durationSeconds) {
        this.duration = durationSeconds;
    }

    /**
     * Copies settings only; parent, attributeOffset, activationIndex, particlesPerSecond,
     * elapsedTime, age and tag keep the values of the new instance. The curve arrays and
     * discDirection are cloned, so the copy does not share them with the source.
     */
    private ParticleEmitter copy(ParticleEmitter source) {
        this.positionDistribution = source.positionDistribution;
        this.velocityDistribution = source.velocityDistribution;
        this.accelerationDistribution = source.accelerationDistribution;
        this.sprite = source.sprite;
        this.particleCount = source.particleCount;
        this.position.copy(source.position);
        this.positionSpread.copy(source.positionSpread);
        this.acceleration.copy(source.acceleration);
        this.accelerationSpread.copy(source.accelerationSpread);
        this.velocity.copy(source.velocity);
        this.velocitySpread.copy(source.velocitySpread);
        this.radius = source.radius;
        this.size = source.size.clone();
        this.sizeSpread = source.sizeSpread;
        this.color = source.color.clone();
        this.colorSpread = source.colorSpread;
        this.opacity = source.opacity.clone();
        this.alive = source.alive;
        this.duration = source.duration;
        this.activeMultiplier = source.activeMultiplier;
        this.maxAge = source.maxAge;
        this.name = source.name;
        this.usePool = source.usePool;
        this.angle = source.angle;
        this.angleSpread = source.angleSpread;
        this.discDirection = source.discDirection.clone();
        return this;
    }

    @Override
    public ParticleEmitter clone() {
        return new ParticleEmitter().copy(this);
    }

    /**
     * Always marks the emitter dead at age 0. With force and a parent, the emitter's particleCount
     * slots starting at attributeOffset are zeroed; for example offset 200 and count 100 clear
     * slots 200 to 299.
     */
    protected void reset(boolean force) {
        this.age = 0;
        this.alive = false;

        if (force && this.parent != null) {
            int offset = this.attributeOffset, endIndex = offset + this.particleCount;

            ParticleMaterial material = this.parent.getMaterial();

            while (offset < endIndex) {
                material.parameters.set(offset, 0, 0);
                offset++;
            }

            material.parameters.setNeedsUpdate(true);
        }
    }

    /**
     * For example count 100 with maxAge 3 and duration 0 gives about 33.3 per second; with
     * duration 2 the divisor is min(3, 2) = 2, giving 50 per second.
     */
    protected void calculateParticlesPerSecond() {
        this.particlesPerSecond = this.duration > 0 ?
                this.particleCount / Math.min(this.maxAge, this.duration) :
                this.particleCount / this.maxAge;
    }

    public void setActiveMultiplier(int multiplier) {
        // The cast keeps only the low 8 bits, so values outside -128 to 127 wrap; for example 200
        // becomes -56.
        this.activeMultiplier = (byte) multiplier;
    }

    public void setMaxAge(float maxAge) {
        this.maxAge = maxAge;
    }

    public float getMaxAge() {
        return this.maxAge;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return this.alive;
    }

    public void setSprite(ParticleSystem.Sprite sprite) {
        this.sprite = sprite;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object object) {
        this.tag = object;
    }

    public void setDiscDirection(Vector3 direction) {
        this.discDirection = direction;
    }

    /**
     * Clears the link to the system and the runtime counters but keeps all settings.
     */
    protected void onRemove() {
        this.particlesPerSecond = 0;
        this.attributeOffset = -1;
        this.activationIndex = -1;
        this.parent = null;
        this.alive = false;
        this.age = 0;
    }

    public enum Distribution {BOX, SPHERE, DISC}
}
