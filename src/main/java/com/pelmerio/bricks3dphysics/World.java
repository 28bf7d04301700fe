package com.pelmerio.bricks3dphysics;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Broadphase;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The physics world: its bodies and constraints, gravity, sleeping and contact materials. step
 * advances it in fixed sub-steps and moves the bodies' visual objects.
 */
public class World {
    public final Broadphase broadphase = new Broadphase();
    public final Narrowphase narrowphase = new Narrowphase();
    public final EventListeners eventListeners = new EventListeners();
    /**
     * Used for contacts that have no contact material of their own.
     */
    public final ContactMaterial globalContactMaterial = new ContactMaterial();

    private final ArrayList<Body> bodies = new ArrayList<>();
    private final ArrayList<Constraint> constraints = new ArrayList<>();
    /**
     * Materials of body pairs, keyed by the two body ids (smaller id in the high 32 bits).
     */
    private final HashMap<Long, ContactMaterial> contactMaterials = new HashMap<>();
    private final Vector3 gravity = new Vector3();
    private float gravityLength;
    private float sleepSpeedLimit = 0.1f;

    public synchronized void addBody(Body body) {
        if (bodies.contains(body)) return;
        bodies.add(body);
        body.world = this;
        broadphase.onAddBody(body);
    }

    public synchronized void removeBody(Body body) {
        if (bodies.remove(body)) {
            broadphase.onRemoveBody(body);
            body.world = null;
        }
    }

    public synchronized void removeAllBodies() {
        for (int i = bodies.size() - 1; i >= 0; i--) {
            removeBody(bodies.get(i));
        }
    }

    public ArrayList<Body> getBodies() {
        return bodies;
    }

    public synchronized void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    public synchronized void removeConstraint(Constraint constraint) {
        constraints.remove(constraint);
    }

    public ArrayList<Constraint> getConstraints() {
        return constraints;
    }

    public void setGravity(float x, float y, float z) {
        gravity.set(x, y, z);
        gravityLength = gravity.length();
    }

    public float getGravityLength() {
        return gravityLength;
    }

    /**
     * Bodies that allow sleep fall asleep after moving slower than this for a while.
     */
    public void setSleepSpeedLimit(float sleepSpeedLimit) {
        this.sleepSpeedLimit = sleepSpeedLimit;
    }

    /**
     * Sets the material for contacts between the two bodies, in either order.
     */
    public void addContactMaterial(Body bodyA, Body bodyB, ContactMaterial contactMaterial) {
        contactMaterials.put(pairKey(bodyA, bodyB), contactMaterial);
    }

    private static long pairKey(Body a, Body b) {
        int min = Math.min(a.id, b.id), max = Math.max(a.id, b.id);
        return (long) min << 32 | max;
    }

    public void addEventListener(EventListeners.OnContactListener listener) {
        eventListeners.add(EventListeners.OnContactListener.class, listener);
    }

    public void removeEventListener(EventListeners.OnContactListener listener) {
        eventListeners.remove(EventListeners.OnContactListener.class, listener);
    }

    /**
     * Casts a ray from start to end and fills result with the closest body hit. Bodies on layer
     * 27 are ignored.
     */
    public void raycast(Vector3 start, Vector3 end, RaycastHit<Body> result) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Advances the world by deltaTime seconds.
     */
    public void step(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }
}
