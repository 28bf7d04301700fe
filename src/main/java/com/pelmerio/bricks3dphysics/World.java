/*
 * Holds the bodies and constraints of a simulation and advances them in fixed steps. Each step
 * runs the pre-step on every body, finds overlapping pairs in the broadphase, wakes sleeping
 * bodies that moving bodies touch, lets the narrowphase build contacts, and fires begin and end
 * contact events. It then hands contacts and constraints to the solver and runs each body's
 * post-step. step, raycast and the add and remove methods all use the bodies, the broadphase and
 * one reused query list, which is why they are synchronized; getBodies and getConstraints return
 * the live lists without locking.
 */
package com.pelmerio.bricks3dphysics;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.Broadphase;
import com.pelmerio.bricks3dphysics.collision.Narrowphase;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.solver.PGSSolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The physics world: its bodies and constraints, gravity, sleeping and contact materials. step
 * advances it in fixed sub-steps and moves the bodies' visual objects.
 */
public class World {
    private static final float FIXED_TIME_STEP = 1f / 60f;
    private static final int MAX_SUB_STEPS = 5;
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
    /**
     * Updated by setGravity together with gravity, so the length is not recomputed on each read.
     */
    private float gravityLength;
    private float sleepSpeedLimit = 0.1f;
    private final PGSSolver solver = new PGSSolver(this);
    /**
     * Reused by removeBody and raycast to avoid building a new list on every call.
     */
    private final ArrayList<Body> queryResult = new ArrayList<>();
    private final Box3 rayBox = new Box3();
    private float accumulator;
    private float time;

    public synchronized void addBody(Body body) {
        // Adding a body twice does nothing; the body's world is set before the broadphase sees it.
        if (bodies.contains(body)) return;
        bodies.add(body);
        body.world = this;
        broadphase.onAddBody(body);
    }

    /**
     * Sleeping bodies that touched the removed one wake up, so nothing is left floating.
     */
    public synchronized void removeBody(Body body) {
        if (bodies.remove(body)) {
            // The query reads the body's fat box before the broadphase drops the body; a nodeId of
            // -1 means the body has no tree leaf, so no one is woken.
            queryResult.clear();
            if (body.nodeId != -1) broadphase.tree.query(broadphase.tree.getFatAABB(body.nodeId), queryResult);
            for (Body other : queryResult) {
                if (other.isSleeping()) other.setSleeping(false);
            }
            broadphase.onRemoveBody(body);
            body.world = null;
        }
    }

    public synchronized void removeAllBodies() {
        // Goes backwards because removeBody takes each body out of the list.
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
        // The smaller id goes in the high 32 bits so both orders give the same key: ids 7 and 3
        // both give 3 << 32 | 7.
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
     * The material for contacts between the two bodies: theirs if set, else the global one.
     */
    public ContactMaterial getContactMaterial(Body bodyA, Body bodyB) {
        ContactMaterial material = contactMaterials.get(pairKey(bodyA, bodyB));
        return material != null ? material : globalContactMaterial;
    }

    public float getSleepSpeedLimit() {
        return sleepSpeedLimit;
    }

    /**
     * Casts a ray from start to end and fills result, cleared first, with the closest body hit.
     * Bodies on layer 27 are ignored.
     */
    public synchronized void raycast(Vector3 start, Vector3 end, RaycastHit<Body> result) {
        // Reset first, so result stays empty when nothing is hit.
        result.reset();
        // The box spanning start and end holds the whole segment, so the broadphase returns every
        // body whose box the ray could cross, and the narrowphase does the exact test on each.
        rayBox.makeEmpty();
        rayBox.expand(start);
        rayBox.expand(end);
        queryResult.clear();
        broadphase.query(rayBox, queryResult);
        for (Body body : queryResult) {
            if (!body.layers.isSet(Raycaster.IGNORED_LAYER)) narrowphase.raycast(body, start, end, result);
        }
    }

    /**
     * Advances the world by deltaTime seconds in fixed steps of FIXED_TIME_STEP (at most
     * MAX_SUB_STEPS; the rest of a long frame is dropped). The visual objects are placed between
     * the last two steps by the time left over.
     */
    public synchronized void step(float deltaTime) {
        // Example: with an accumulator of 0 and deltaTime 0.04 s, 0.04 / (1/60) = 2.4, so two
        // steps run, about 0.0067 s is carried over and interpolation is 0.4. With deltaTime 0.2
        // s, 12 steps would be due but only 5 run, and the carry is capped at one step.
        accumulator += deltaTime;
        int steps = Math.min((int) (accumulator / FIXED_TIME_STEP), MAX_SUB_STEPS);
        accumulator = Math.min(accumulator - steps * FIXED_TIME_STEP, FIXED_TIME_STEP);
        float interpolation = accumulator / FIXED_TIME_STEP;
        for (int i = 0; i < steps; i++) {
            internalStep(FIXED_TIME_STEP, interpolation);
        }
        if (steps == 0) {
            // When no step ran, the visual objects are still moved to the new interpolation, so
            // drawing stays smooth on frames shorter than one step.
            for (int i = 0; i < bodies.size(); i++) bodies.get(i).updateVisualObject(interpolation);
        }
    }

    /**
     * Pre-step (forces, vehicle logic), broadphase, wake-ups, narrowphase, begin and end contact
     * events, the solver (with the post-solve events) and the integration.
     */
    private void internalStep(float deltaTime, float interpolation) {
        narrowphase.beginStep();
        // Each body gets gravity and applies its own forces before pairs are found.
        for (int i = 0; i < bodies.size(); i++) bodies.get(i).onPreStep(deltaTime, gravity);
        broadphase.updatePairs();
        List<Body> pairsA = broadphase.getPairsA(), pairsB = broadphase.getPairsB();
        // Each pair is checked both ways, since either body may be the sleeping one.
        for (int i = 0; i < pairsA.size(); i++) {
            wakeUp(pairsA.get(i), pairsB.get(i));
            wakeUp(pairsB.get(i), pairsA.get(i));
        }
        narrowphase.collide(this, pairsA, pairsB);
        ArrayList<EventListeners.OnContactListener> listeners = eventListeners.get(EventListeners.OnContactListener.class);
        if (listeners != null) {
            TupleDictionary<ContactDetails> newContacts = narrowphase.getNewContacts();
            for (int i = 0; i < newContacts.size(); i++) {
                // Listeners run from last to first and the index is checked again, so a listener
                // that removes itself or others during the call does not cause an index error.
                for (int j = listeners.size() - 1; j >= 0; j--) {
                    if (j < listeners.size()) listeners.get(j).onBeginContact(newContacts.valueAt(i));
                }
            }
            for (ContactDetails ended : narrowphase.getEndedContacts()) {
                for (int j = listeners.size() - 1; j >= 0; j--) {
                    if (j < listeners.size()) listeners.get(j).onEndContact(ended);
                }
            }
        }
        // Contacts and the world's constraints go to the solver together, then preSolve, solve and
        // postSolve run in that order.
        solver.addAllConstraints(narrowphase.getContacts());
        solver.addAllConstraints(constraints);
        solver.preSolve(deltaTime);
        solver.solve();
        solver.postSolve();
        // time moves forward before the post-step, so bodies get the time at the end of this step.
        time += deltaTime;
        for (int i = 0; i < bodies.size(); i++) bodies.get(i).onPostStep(deltaTime, time, interpolation);
    }

    /**
     * Wakes a sleeping body touched by a kinematic body or by a dynamic one moving faster than
     * the sleep speed limit.
     */
    private void wakeUp(Body body, Body other) {
        // The other body must be awake; a static body never wakes anything, and speeds are
        // compared squared to skip a square root. With a limit of 0.1, a speed of 0.2 (squared
        // 0.04 > 0.01) wakes the body.
        if (body.isSleeping() && !other.isSleeping() && (other.getType() == Body.Type.KINEMATIC
                || other.getType() == Body.Type.DYNAMIC && other.linearVelocity.lengthSq() > sleepSpeedLimit * sleepSpeedLimit)) {
            body.setSleeping(false);
        }
    }
}
