/*
 * Holds a rigid body's pose, velocities, shapes and mass data, and takes it through the world's
 * step. onPreStep saves the old pose, adds gravity and fills solveProperties for the solver;
 * onPostStep then integrates forces and velocities, applies damping, handles sleep and places the
 * visual object. Forces and torques gather through applyForce and applyTorque and are cleared in
 * onPostStep, while impulses change the velocity at once. Mass and inertia are recomputed whenever
 * the type, the mass or the shapes change, and pooled temporaries are returned before each method
 * ends.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.Layers;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.ArrayList;

/**
 * A rigid body made of shapes placed at local offsets. A new body is static; a positive mass makes
 * a static body dynamic. Forces and torques gather during a step and are cleared after it. The
 * visual object, when set, follows the body.
 */
public class Body {

    /**
     * STATIC never moves; KINEMATIC moves by its velocities but gets no forces, gravity or solver
     * mass; DYNAMIC gets all of these.
     */
    public enum Type {
        STATIC, DYNAMIC, KINEMATIC
    }

    /**
     * Per-step values read by the constraint solver. The velocities are the solver's changes,
     * added to the body's own velocities after solving.
     */
    public static class SolveProperties {
        public float invMass;
        /**
         * Entry (i, j) is at index i*3+j; rebuilt by updateInertiaWorld, and set to zero in
         * onPreStep for bodies the solver must not turn.
         */
        public final float[] invInertiaWorld = Matrix3.getInstance();
        public final Vector3 linearVelocity = new Vector3();
        public final Vector3 angularVelocity = new Vector3();
    }

    /**
     * Shared by all bodies; the constructor takes and increments it while holding the lock on
     * Body.class, so two threads never get the same id.
     */
    private static int nextId = 0;
    /**
     * Seconds a body must stay below the sleep speed limit before it falls asleep.
     */
    private static final float SLEEP_TIME = 1f;

    public final int id;
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    public final Vector3 linearVelocity = new Vector3();
    public final Vector3 angularVelocity = new Vector3();
    public final Box3 aabb = new Box3();
    public final ArrayList<ShapeChild> children = new ArrayList<>();
    public final Layers layers = new Layers();
    public final SolveProperties solveProperties = new SolveProperties();
    /**
     * Node of the body in the broadphase tree, -1 while not registered.
     */
    public int nodeId = -1;
    public World world;

    /**
     * Pose at the start of the last step, the 0 end of the blend in updateVisualObject(float).
     */
    protected final Vector3 previousPosition = new Vector3();
    protected final Quaternion previousQuaternion = new Quaternion();
    private final Vector3 force = new Vector3();
    private final Vector3 torque = new Vector3();
    /**
     * Inverse inertia about the body's local axes; a zero component means torque has no effect
     * about that axis.
     */
    private final Vector3 invInertia = new Vector3();
    private Type type = Type.STATIC;
    private float mass;
    private float invMass;
    private float linearDamping = 0.01f;
    private float angularDamping = 0.01f;
    private boolean aabbNeedsUpdate = true;
    private boolean allowSleep;
    private boolean sleeping;
    /**
     * World time at which the body first became slow; -1 while it is not slow.
     */
    private float slowSince = -1f;
    private Object3D visualObject;
    private Object tag;

    public Body() {
        synchronized (Body.class) {
            id = nextId++;
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
        updateMassProperties();
    }

    public float getMass() {
        return mass;
    }

    /**
     * A positive mass turns a static body dynamic and a zero mass turns a dynamic body static;
     * kinematic bodies keep their type.
     */
    public void setMass(float mass) {
        this.mass = mass;
        if (type != Type.KINEMATIC) {
            type = mass > 0f ? Type.DYNAMIC : Type.STATIC;
        }
        updateMassProperties();
    }

    public float getInvMass() {
        return invMass;
    }

    /**
     * Recomputes the inverse mass and inertia from the mass and the shapes. A single shape at the
     * origin gives its own inertia; otherwise the local bounding box of all shapes is used.
     */
    public void updateMassProperties() {
        // Only a dynamic body with positive mass gets an inverse mass; static, kinematic and
        // zero-mass bodies act as infinitely heavy.
        invMass = type == Type.DYNAMIC && mass > 0f ? 1f / mass : 0f;
        Vector3 inertia = Vector3Pool.get();
        inertia.setZero();
        if (children.size() == 1 && children.get(0).position.lengthSq() == 0f) {
            children.get(0).shape.computeLocalInertia(mass, inertia);
        } else if (!children.isEmpty()) {
            Box3 box = new Box3();
            Box3 shapeBox = new Box3();
            box.makeEmpty();
            for (ShapeChild child : children) {
                child.shape.computeWorldAABB(child.position, child.quaternion, shapeBox);
                box.union(shapeBox);
            }
            // e.g. shapes spanning x from -1 to 1 give a half extent of 1 along x; the whole body
            // is treated as one solid box of the given mass.
            Vector3 halfExtents = box.getSize().multiply(0.5f);
            BoxShape.computeLocalInertia(halfExtents, mass, inertia);
        }
        // Zero inertia (no shapes or zero mass) maps to zero inverse inertia instead of a division
        // by zero.
        invInertia.set(inertia.x > 0f ? 1f / inertia.x : 0f, inertia.y > 0f ? 1f / inertia.y : 0f,
                inertia.z > 0f ? 1f / inertia.z : 0f);
        // A body without inverse mass gets no rotational response either, whatever its shapes.
        if (invMass == 0f) invInertia.setZero();
        Vector3Pool.free(inertia);
        updateInertiaWorld();
    }

    /**
     * Sets solveProperties.invInertiaWorld to R * diag(invInertia) * R^T for the current rotation.
     */
    protected void updateInertiaWorld() {
        // Entry (i, j) is the sum over k of r[i*3+k] * invInertia_k * r[j*3+k], which forms the
        // product without building the diagonal matrix.
        float[] r = Matrix3.setRotationFromQuaternion(Matrix3.getInstance(), quaternion);
        float[] m = solveProperties.invInertiaWorld;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i * 3 + j] = r[i * 3] * invInertia.x * r[j * 3]
                        + r[i * 3 + 1] * invInertia.y * r[j * 3 + 1]
                        + r[i * 3 + 2] * invInertia.z * r[j * 3 + 2];
            }
        }
    }

    public ShapeChild addShape(Shape shape) {
        return addShape(shape, null, null);
    }

    public ShapeChild addShape(Shape shape, Vector3 position, Quaternion quaternion) {
        ShapeChild child = new ShapeChild(shape, position, quaternion);
        children.add(child);
        // A new shape changes the inertia and the extent, so both are refreshed.
        updateMassProperties();
        aabbNeedsUpdate = true;
        return child;
    }

    public Vector3 getForce() {
        return force;
    }

    public Vector3 getTorque() {
        return torque;
    }

    public void applyForce(Vector3 force) {
        this.force.add(force);
    }

    /**
     * relativePoint is the point of application relative to the body position, in world
     * orientation.
     */
    public void applyForce(Vector3 force, Vector3 relativePoint) {
        // The torque is relativePoint × force; e.g. a force of (0,1,0) at (1,0,0) adds a torque of
        // (0,0,1).
        this.force.add(force);
        Vector3 t = Vector3Pool.get();
        torque.add(t.crossVectors(relativePoint, force));
        Vector3Pool.free(t);
    }

    /**
     * Applies magnitude times direction at relativePoint.
     */
    public void applyForce(float magnitude, Vector3 direction, Vector3 relativePoint) {
        Vector3 f = Vector3Pool.get();
        applyForce(f.copy(direction).multiply(magnitude), relativePoint);
        Vector3Pool.free(f);
    }

    public void applyTorque(Vector3 torque) {
        this.torque.add(torque);
    }

    public void applyTorque(float magnitude, Vector3 axis) {
        torque.multiplyAdd(magnitude, axis);
    }

    public void applyImpulse(Vector3 impulse) {
        // Changes the velocity at once instead of going through force integration; since invMass
        // is 0 for non-dynamic bodies, they are not moved.
        linearVelocity.multiplyAdd(invMass, impulse);
    }

    /**
     * relativePoint is relative to the body position, in world orientation.
     */
    public void applyImpulse(Vector3 impulse, Vector3 relativePoint) {
        linearVelocity.multiplyAdd(invMass, impulse);
        Vector3 t = Vector3Pool.get();
        t.crossVectors(relativePoint, impulse);
        // The angular change comes from invInertiaWorld and relativePoint × impulse; the matrix is
        // the one from the last onPreStep or mass update, and it is zero for bodies that were not
        // awake and dynamic then.
        Matrix3.integrate(solveProperties.invInertiaWorld, 1f, t, angularVelocity);
        Vector3Pool.free(t);
    }

    /**
     * Sets target to the velocity of the body at a world point.
     */
    public Vector3 getVelocityAtWorldPoint(Vector3 worldPoint, Vector3 target) {
        Vector3 r = Vector3Pool.get();
        r.copy(worldPoint).sub(position);
        // Velocity is ω × r plus the linear velocity; e.g. ω = (0,0,1) and r = (1,0,0) give
        // (0,1,0) plus the linear velocity.
        target.crossVectors(angularVelocity, r).add(linearVelocity);
        Vector3Pool.free(r);
        return target;
    }

    /**
     * Velocity at relativePoint (relative to the position, world orientation) along normal.
     */
    public float getVelocityAlongNormal(Vector3 relativePoint, Vector3 normal) {
        Vector3 v = Vector3Pool.get();
        float velocity = v.crossVectors(angularVelocity, relativePoint).add(linearVelocity).dot(normal);
        Vector3Pool.free(v);
        return velocity;
    }

    public void setLinearDamping(float linearDamping) {
        this.linearDamping = linearDamping;
    }

    public void setAngularDamping(float angularDamping) {
        this.angularDamping = angularDamping;
    }

    /**
     * Recomputes the world box from the shapes at the current pose.
     */
    public void computeAABB() {
        Vector3 p = Vector3Pool.get();
        Quaternion q = QuaternionPool.get();
        Box3 shapeBox = new Box3();
        // A body without shapes keeps an empty box.
        aabb.makeEmpty();
        for (ShapeChild child : children) {
            // Each shape's world pose: its offset carried by the body's pose, and its rotation
            // applied after the body's.
            child.position.transform(position, quaternion, p);
            q.copy(quaternion).multiply(child.quaternion);
            child.shape.computeWorldAABB(p, q, shapeBox);
            aabb.union(shapeBox);
        }
        Vector3Pool.free(p);
        QuaternionPool.free(q);
        aabbNeedsUpdate = false;
    }

    public boolean isAABBNeedsUpdate() {
        return aabbNeedsUpdate;
    }

    public void setAABBNeedsUpdate(boolean aabbNeedsUpdate) {
        this.aabbNeedsUpdate = aabbNeedsUpdate;
    }

    public void setAllowSleep(boolean allowSleep) {
        this.allowSleep = allowSleep;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    /**
     * Putting a body to sleep stops it; waking it lets it move again.
     */
    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
        // Either way the slow timer restarts, so a woken body needs another full SLEEP_TIME before
        // it can sleep again.
        slowSince = -1f;
        if (sleeping) {
            linearVelocity.setZero();
            angularVelocity.setZero();
        }
    }

    public World getWorld() {
        return world;
    }

    /**
     * Removes the body from its world, if any.
     */
    public void remove() {
        if (world != null) {
            world.removeBody(this);
        }
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The body takes the object's current position and rotation, and the object then follows the
     * body.
     */
    public void setVisualObject(Object3D visualObject) {
        // Passing null only unlinks the object and leaves the body's pose as it is.
        this.visualObject = visualObject;
        if (visualObject != null) {
            position.copy(visualObject.position);
            quaternion.copy(visualObject.quaternion);
            // The previous pose is made equal to the current one so that the first interpolated
            // frame does not slide in from an old pose.
            previousPosition.copy(position);
            previousQuaternion.copy(quaternion);
            aabbNeedsUpdate = true;
        }
    }

    /**
     * Copies the body's current pose to the visual object.
     */
    public void updateVisualObject() {
        if (visualObject != null) {
            visualObject.position.copy(position);
            visualObject.quaternion.copy(quaternion);
        }
    }

    /**
     * Sets the visual object to the pose between the previous step (0) and the current one (1).
     */
    public void updateVisualObject(float interpolationFactor) {
        if (visualObject != null) {
            // e.g. a factor of 0.5 puts the object halfway between the two positions and
            // rotations.
            visualObject.position.copy(previousPosition).lerp(position, interpolationFactor);
            visualObject.quaternion.copy(previousQuaternion).slerp(quaternion, interpolationFactor);
        }
    }

    /**
     * Called by the world before each step: keeps the pose for interpolation, adds gravity to the
     * force of a dynamic body and prepares the solver values.
     */
    public void onPreStep(float deltaTime, Vector3 gravity) {
        previousPosition.copy(position);
        previousQuaternion.copy(quaternion);
        // Impulses and forces given to a sleeping body wake it.
        if (sleeping && (linearVelocity.lengthSq() > 0f || angularVelocity.lengthSq() > 0f || force.lengthSq() > 0f)) {
            setSleeping(false);
        }
        // Only an awake dynamic body gets gravity and mass for the solver; every other body looks
        // infinitely heavy to it.
        boolean awake = type == Type.DYNAMIC && !sleeping;
        // Gravity is added as mass times g, so onPostStep's multiplication by invMass gives an
        // acceleration of exactly g.
        if (awake) force.multiplyAdd(mass, gravity);
        solveProperties.invMass = awake ? invMass : 0f;
        if (awake) updateInertiaWorld();
        else Matrix3.setZero(solveProperties.invInertiaWorld);
        // The solver's velocity changes start from zero in every step.
        solveProperties.linearVelocity.setZero();
        solveProperties.angularVelocity.setZero();
    }

    /**
     * Called by the world after the solver: integrates forces into velocities and velocities into
     * the pose, applies damping (the share of velocity lost per second) and clears the forces. A
     * body that allows sleep falls asleep after SLEEP_TIME seconds below the world's sleep speed
     * limit. Last, the visual object is placed at interpolationFactor between the previous
     * and the new pose.
     *
     * @param time The world's time after this step.
     */
    public void onPostStep(float deltaTime, float time, float interpolationFactor) {
        if (type == Type.DYNAMIC && !sleeping) {
            // Velocity is updated before position, so the position below uses the new velocity.
            linearVelocity.multiplyAdd(invMass * deltaTime, force);
            Matrix3.integrate(solveProperties.invInertiaWorld, deltaTime, torque, angularVelocity);
            // A damping of 0.01 gives a factor of 0.99^deltaTime, e.g. ≈ 0.99983 for a step of
            // 1/60 s, so 1% is lost over one second whatever the step size.
            linearVelocity.multiply((float) Math.pow(1f - linearDamping, deltaTime));
            angularVelocity.multiply((float) Math.pow(1f - angularDamping, deltaTime));
        }
        // Kinematic bodies also move by their velocities here, though no forces reached them
        // above.
        if (type != Type.STATIC && !sleeping) {
            position.multiplyAdd(deltaTime, linearVelocity);
            Quaternion spin = QuaternionPool.get();
            // Adds the quaternion derivative 0.5 * (ω, 0) * q over deltaTime; normalize removes
            // the length drift this first-order step brings in.
            spin.set(angularVelocity.x, angularVelocity.y, angularVelocity.z, 0f).multiply(quaternion);
            quaternion.set(quaternion.x + spin.x * 0.5f * deltaTime, quaternion.y + spin.y * 0.5f * deltaTime,
                    quaternion.z + spin.z * 0.5f * deltaTime, quaternion.w + spin.w * 0.5f * deltaTime).normalize();
            QuaternionPool.free(spin);
            aabbNeedsUpdate = true;
        }
        // Cleared for every type and state, so forces on static or sleeping bodies never build up
        // across steps.
        force.setZero();
        torque.setZero();
        if (allowSleep && type == Type.DYNAMIC && !sleeping && world != null) {
            float limit = world.getSleepSpeedLimit();
            // radius is half the box diagonal, e.g. ≈ 1.73 for a 2×2×2 box; angular speed times
            // radius is the speed at the box's edge, checked against the same limit.
            float radius = aabb.isEmpty() ? 0f : aabb.max.distanceTo(aabb.min) * 0.5f;
            if (linearVelocity.lengthSq() < limit * limit && angularVelocity.lengthSq() * radius * radius < limit * limit) {
                // e.g. slow from time 3.0, the body falls asleep at the first step after time 4.0.
                if (slowSince < 0f) slowSince = time;
                else if (time - slowSince > SLEEP_TIME) setSleeping(true);
            } else {
                slowSince = -1f;
            }
        }
        updateVisualObject(interpolationFactor);
    }
}
