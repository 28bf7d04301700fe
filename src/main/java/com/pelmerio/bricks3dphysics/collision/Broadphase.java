/*
 * Finds candidate colliding body pairs by keeping every added body in a DynamicTree under the
 * body's nodeId. updatePairs refreshes the box of each dynamic or kinematic body in the tree and
 * queries its fat AABB with this object as the listener. onQuery packs each hit into a long that
 * holds both node ids, and updatePairs then sorts and deduplicates these, filters them through
 * canCollide and stores them in the parallel lists pairsA and pairsB. The query methods also
 * refresh the movable boxes before searching. updatePairs, onAddBody, onRemoveBody and
 * updateMovableBodies lock on this instance.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Broadphase implements DynamicTree.OnQueryListener {

    /**
     * Parallel lists: entry i of pairsA and entry i of pairsB form one pair, and reset clears both
     * at the start of each updatePairs.
     */
    private final ArrayList<Body> pairsA = new ArrayList<>(), pairsB = new ArrayList<>();
    /**
     * Packed node-id pairs collected during updatePairs; only the first pairCount entries are
     * valid, and the array grows but never shrinks.
     */
    private long[] pairBuffer;

    public final DynamicTree tree = new DynamicTree();
    private final ArrayList<Body> movableBodies = new ArrayList<>();

    /**
     * Node id of the body whose query is running; onQuery reads it to skip self hits and to order
     * the pair.
     */
    private int currentNodeId = 0;
    private int pairCount = 0;

    public Broadphase() {
        pairBuffer = new long[10];
    }

    /**
     * Updates the pairs through the Dynamic Tree.
     */
    public synchronized void updatePairs() {
        reset();

        // Expanding and refitting all movable clients.
        for (Body body : movableBodies) {
            if (body.nodeId == -1) continue;

            if (body.isAABBNeedsUpdate()) {
                body.computeAABB();
            }

            tree.updateObject(body.nodeId, body.aabb);
            currentNodeId = body.nodeId;
            tree.query(tree.getFatAABB(currentNodeId), this);
        }

        // Each pair stores the smaller id in the high half, so two overlapping movable bodies with
        // ids 3 and 7 both record (3 << 32) | 7, and sorting puts the two copies side by side for
        // the loop below.
        Arrays.sort(pairBuffer, 0, pairCount);

        int i = 0;
        while (i < pairCount) {
            long pair = pairBuffer[i];
            // The high 32 bits hold the first node id, and the cast to int keeps the low 32 bits,
            // which hold the second.
            Body bodyA = (Body) tree.getUserData((int) (pair >> 32));
            Body bodyB = (Body) tree.getUserData((int) pair);

            addPair(bodyA, bodyB);

            // Skip duplicate pairs
            do {
                i++;
            } while (i < pairCount && pair == pairBuffer[i]);
        }
    }

    private void reset() {
        pairsA.clear();
        pairsB.clear();
        pairCount = 0;
    }

    /**
     * Adds a new collider.
     * @param body Body to be registered.
     */
    public synchronized void onAddBody(Body body) {
        if (body.isAABBNeedsUpdate()) {
            body.computeAABB();
        }

        // Static bodies enter the tree but are never refreshed or used as query sources, so they
        // are found only by the queries of movable bodies.
        if (body.getType() == Body.Type.DYNAMIC || body.getType() == Body.Type.KINEMATIC) {
            movableBodies.add(body);
        }

        body.nodeId = tree.addObject(body.aabb, body);
    }

    /**
     * Removes a registered collider.
     * @param body Body to be removed.
     */
    public synchronized void onRemoveBody(Body body) {
        if (body.nodeId != -1) {
            movableBodies.remove(body);
            tree.removeObject(body.nodeId);
            // Marking the body as unregistered makes a repeated removal do nothing.
            body.nodeId = -1;
        }
    }

    private void addPair(Body a, Body b) {
        if (canCollide(a, b)) {
            pairsA.add(a);
            pairsB.add(b);
        }
    }

    public boolean canCollide(Body a, Body b) {
        if (!a.layers.isSet(b.layers))
            return false;

        Body.Type typeA = a.getType(), typeB = b.getType();

        if ((typeA == Body.Type.STATIC || typeA == Body.Type.KINEMATIC) && (typeB == Body.Type.STATIC || typeB == Body.Type.KINEMATIC))
            return false;

        // At least one body must be awake, and a sleeping body never pairs with a static one; a
        // sleeping dynamic body against an awake dynamic one still passes.
        return (!a.isSleeping() || !b.isSleeping())
                && (!a.isSleeping() || typeB != Body.Type.STATIC)
                && (!b.isSleeping() || typeA != Body.Type.STATIC);
    }

    public void query(Box3 aabb, List<Body> result) {
        updateMovableBodies();
        tree.query(aabb, result);
    }

    public void query(Box3 aabb, DynamicTree.OnQueryListener listener) {
        updateMovableBodies();
        tree.query(aabb, listener);
    }

    public void query(Vector3 center, float radius, List<Body> result) {
        updateMovableBodies();
        tree.query(center, radius, result);
    }

    public void query(Vector3 center, float radius, DynamicTree.OnQueryListener listener) {
        updateMovableBodies();
        tree.query(center, radius, listener);
    }

    /**
     * Gets all pairs of bodies A.
     * @return Collection of pairs.
     */
    public List<Body> getPairsA() {
        // Returns the live list, which the next updatePairs clears and refills.
        return pairsA;
    }

    /**
     * Gets all pairs of bodies B.
     * @return Collection of pairs.
     */
    public List<Body> getPairsB() {
        return pairsB;
    }

    private synchronized void updateMovableBodies() {
        for (Body body : movableBodies) {
            if (body.isAABBNeedsUpdate()) {
                body.computeAABB();
            }
            tree.updateObject(body.nodeId, body.aabb);
        }
    }

    @Override
    public boolean onQuery(DynamicTree.DynamicTreeNode treeNode) {
        // Skip the node being queried
        if (treeNode.id == currentNodeId) {
            return true;
        }

        // Make sure we have room
        if (pairCount + 1 - pairBuffer.length > 0) {
            pairBuffer = Arrays.copyOf(pairBuffer, ArrayUtils.getNewCapacity(pairBuffer.length, pairCount + 1));
        }

        // Add the pair in order
        if (treeNode.id < currentNodeId) {
            pairBuffer[pairCount] = (long) treeNode.id << 32 | currentNodeId;
        } else {
            pairBuffer[pairCount] = (long) currentNodeId << 32 | treeNode.id;
        }

        pairCount++;

        return true;
    }
}
