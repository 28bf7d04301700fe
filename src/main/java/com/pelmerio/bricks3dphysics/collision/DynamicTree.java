/*
 * Keeps leaves and internal nodes in one list indexed by node id, with a free list so removed
 * nodes are reused. An insert walks down from the root toward the cheaper child until placing the
 * leaf beside the current node costs less, then puts a new parent over that node and the leaf.
 * Both insert and remove then call refit, which climbs to the root, balancing each node and
 * recomputing its height and box. Queries walk the tree with one stack array owned by the
 * instance, which a nested query would overwrite.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.List;

/**
 * A dynamic AABB tree: each object is stored in a leaf with a fattened box, so small moves do not
 * change the tree. Node ids are non-negative and stay valid until the object is removed. Inserts
 * follow the cheapest-perimeter path and rotations keep the tree balanced. Queries are not
 * reentrant.
 */
public class DynamicTree {

    public static class DynamicTreeNode {
        public int id;
        public Object userData;
        private final Box3 aabb = new Box3();
        /**
         * -1 means no node; a node without a first child is a leaf, and leaves have height 0.
         */
        private int parent = -1, child1 = -1, child2 = -1, height;

        private boolean isLeaf() {
            return child1 == -1;
        }
    }

    public interface OnQueryListener {
        /**
         * @return false to stop the query.
         */
        boolean onQuery(DynamicTreeNode treeNode);
    }

    private final ArrayList<DynamicTreeNode> nodes = new ArrayList<>();
    /**
     * Removed nodes wait here to be reused, so the node list never shrinks and ids are recycled.
     */
    private final ArrayList<DynamicTreeNode> freeNodes = new ArrayList<>();
    private final Box3 box = new Box3();
    /**
     * Starts with 64 entries and doubles when a query needs more.
     */
    private int[] stack = new int[64];
    private int root = -1;
    private float fattenFactor = 1f;

    /**
     * @param fattenFactor Margin added on every side of a leaf's box.
     */
    public void setFattenFactor(float fattenFactor) {
        this.fattenFactor = fattenFactor;
    }

    /**
     * @return The id of the new leaf.
     */
    public int addObject(Box3 aabb, Object userData) {
        DynamicTreeNode leaf = allocate();
        fatten(aabb, leaf.aabb);
        leaf.userData = userData;
        insertLeaf(leaf.id);
        return leaf.id;
    }

    public void removeObject(int nodeId) {
        removeLeaf(nodeId);
        // The leaf is unlinked before its node is freed, and userData is cleared so the list no
        // longer holds the removed object.
        DynamicTreeNode node = nodes.get(nodeId);
        node.userData = null;
        freeNodes.add(node);
    }

    /**
     * Refits the leaf when aabb has left its fat box.
     */
    public void updateObject(int nodeId, Box3 aabb) {
        DynamicTreeNode leaf = nodes.get(nodeId);
        // Example: with a margin of 1, a box moved 0.5 along x stays inside its fat box and the
        // tree is untouched; a larger move reinserts the leaf under the same id.
        if (leaf.aabb.contains(aabb)) return;
        removeLeaf(nodeId);
        fatten(aabb, leaf.aabb);
        insertLeaf(nodeId);
    }

    public Box3 getFatAABB(int nodeId) {
        return nodes.get(nodeId).aabb;
    }

    public Object getUserData(int nodeId) {
        return nodes.get(nodeId).userData;
    }

    /**
     * Adds the bodies whose fat boxes overlap aabb.
     */
    public void query(Box3 aabb, List<Body> result) {
        query(aabb, null, 0f, node -> result.add((Body) node.userData));
    }

    public void query(Box3 aabb, OnQueryListener listener) {
        query(aabb, null, 0f, listener);
    }

    /**
     * Adds the bodies whose fat boxes come within radius of center.
     */
    public void query(Vector3 center, float radius, List<Body> result) {
        query(null, center, radius, node -> result.add((Body) node.userData));
    }

    public void query(Vector3 center, float radius, OnQueryListener listener) {
        query(null, center, radius, listener);
    }

    private void query(Box3 aabb, Vector3 center, float radius, OnQueryListener listener) {
        if (root == -1) return;
        int count = 0;
        stack[count++] = root;
        while (count > 0) {
            DynamicTreeNode node = nodes.get(stack[--count]);
            // With a box, a node is skipped when it does not intersect; with a point, when its
            // nearest point lies farther than radius, compared squared. Skipping an internal node
            // skips its whole subtree.
            if (aabb != null ? !node.aabb.intersects(aabb) : distanceSq(node.aabb, center) > radius * radius) {
                continue;
            }
            if (node.isLeaf()) {
                // A false return ends the whole walk at once.
                if (!listener.onQuery(node)) return;
            } else {
                // Grows before pushing two children, so the stack never overflows on a deep tree.
                if (count + 2 > stack.length) stack = java.util.Arrays.copyOf(stack, stack.length * 2);
                stack[count++] = node.child1;
                stack[count++] = node.child2;
            }
        }
    }

    private static float distanceSq(Box3 b, Vector3 p) {
        // Per axis this is the gap from the point to the box, or 0 inside it; a box spanning x 0
        // to 2 and p.x of 5 gives 3.
        float dx = Math.max(0f, Math.max(b.min.x - p.x, p.x - b.max.x));
        float dy = Math.max(0f, Math.max(b.min.y - p.y, p.y - b.max.y));
        float dz = Math.max(0f, Math.max(b.min.z - p.z, p.z - b.max.z));
        return dx * dx + dy * dy + dz * dz;
    }

    private void fatten(Box3 aabb, Box3 target) {
        // Example: with a margin of 1, a box from (0,0,0) to (1,1,1) becomes (-1,-1,-1) to
        // (2,2,2).
        target.min.copy(aabb.min).add(-fattenFactor);
        target.max.copy(aabb.max).add(fattenFactor);
    }

    private DynamicTreeNode allocate() {
        DynamicTreeNode node;
        if (freeNodes.isEmpty()) {
            node = new DynamicTreeNode();
            // A new node takes the next list index as its id, so an id always equals its place in
            // nodes.
            node.id = nodes.size();
            nodes.add(node);
        } else {
            node = freeNodes.remove(freeNodes.size() - 1);
        }
        // Links and height are reset because a reused node still holds its old values; the caller
        // overwrites the box.
        node.parent = node.child1 = node.child2 = -1;
        node.height = 0;
        return node;
    }

    private static void union(Box3 a, Box3 b, Box3 target) {
        target.min.set(Math.min(a.min.x, b.min.x), Math.min(a.min.y, b.min.y), Math.min(a.min.z, b.min.z));
        target.max.set(Math.max(a.max.x, b.max.x), Math.max(a.max.y, b.max.y), Math.max(a.max.z, b.max.z));
    }

    /**
     * Sum of the box's sides, the cost measure of the tree.
     */
    private static float perimeter(Box3 b) {
        return b.max.x - b.min.x + b.max.y - b.min.y + b.max.z - b.min.z;
    }

    private void insertLeaf(int leafId) {
        DynamicTreeNode leaf = nodes.get(leafId);
        // The first leaf becomes the root, with no parent.
        if (root == -1) {
            root = leafId;
            leaf.parent = -1;
            return;
        }
        int index = root;
        // At each internal node, cost is making a new parent of this node and the leaf here, and
        // cost1 and cost2 are going down each child, each including inheritanceCost, the growth
        // the leaf adds to this node's box. Example: a node of perimeter 10 that grows to 12 costs
        // 24 here, and each child path adds 4. The walk stops when here is cheaper than both
        // children, or else at a leaf.
        while (!nodes.get(index).isLeaf()) {
            DynamicTreeNode node = nodes.get(index);
            float area = perimeter(node.aabb);
            union(node.aabb, leaf.aabb, box);
            float combinedArea = perimeter(box);
            float cost = 2f * combinedArea;
            float inheritanceCost = 2f * (combinedArea - area);
            float cost1 = childCost(nodes.get(node.child1), leaf) + inheritanceCost;
            float cost2 = childCost(nodes.get(node.child2), leaf) + inheritanceCost;
            if (cost < cost1 && cost < cost2) break;
            index = cost1 < cost2 ? node.child1 : node.child2;
        }
        DynamicTreeNode sibling = nodes.get(index);
        int oldParent = sibling.parent;
        DynamicTreeNode newParent = allocate();
        newParent.parent = oldParent;
        union(leaf.aabb, sibling.aabb, newParent.aabb);
        // The new parent stands one above the sibling; refit then corrects the heights and boxes
        // further up.
        newParent.height = sibling.height + 1;
        if (oldParent != -1) {
            DynamicTreeNode p = nodes.get(oldParent);
            // The new parent takes the sibling's slot in the old parent, or becomes the root when
            // the sibling was the root.
            if (p.child1 == index) p.child1 = newParent.id;
            else p.child2 = newParent.id;
        } else {
            root = newParent.id;
        }
        newParent.child1 = index;
        newParent.child2 = leafId;
        sibling.parent = newParent.id;
        leaf.parent = newParent.id;
        // Refit starts at the new parent, so every ancestor's box grows to hold the leaf and may
        // be rotated.
        refit(leaf.parent);
    }

    private float childCost(DynamicTreeNode child, DynamicTreeNode leaf) {
        union(leaf.aabb, child.aabb, box);
        // For a leaf child, the cost is the new parent's perimeter; for an internal child, only
        // its box's growth counts, since that node is kept. A child of perimeter 6 that grows to 8
        // adds 2.
        return child.isLeaf() ? perimeter(box) : perimeter(box) - perimeter(child.aabb);
    }

    private void removeLeaf(int leafId) {
        // A root that is a leaf is the only node, so removing it empties the tree.
        if (leafId == root) {
            root = -1;
            return;
        }
        DynamicTreeNode parent = nodes.get(nodes.get(leafId).parent);
        // The parent is dropped and the sibling takes its place, since every internal node needs
        // two children.
        int siblingId = parent.child1 == leafId ? parent.child2 : parent.child1;
        DynamicTreeNode sibling = nodes.get(siblingId);
        if (parent.parent != -1) {
            DynamicTreeNode grandParent = nodes.get(parent.parent);
            if (grandParent.child1 == parent.id) grandParent.child1 = siblingId;
            else grandParent.child2 = siblingId;
            sibling.parent = grandParent.id;
            // The old parent goes to the free list, and refit from the grandparent shrinks boxes
            // and rebalances above it.
            freeNodes.add(parent);
            refit(grandParent.id);
        } else {
            root = siblingId;
            sibling.parent = -1;
            freeNodes.add(parent);
        }
    }

    /**
     * Balances and refits the nodes from index up to the root.
     */
    private void refit(int index) {
        while (index != -1) {
            index = balance(index);
            DynamicTreeNode node = nodes.get(index);
            DynamicTreeNode c1 = nodes.get(node.child1), c2 = nodes.get(node.child2);
            // Height and box are rebuilt from the children after balance, since balance may have
            // put another node at this place.
            node.height = 1 + Math.max(c1.height, c2.height);
            union(c1.aabb, c2.aabb, node.aabb);
            index = node.parent;
        }
    }

    /**
     * Rotates the taller child of a up when the heights differ by more than one.
     *
     * @return The node now at a's place.
     */
    private int balance(int iA) {
        DynamicTreeNode a = nodes.get(iA);
        // Leaves and nodes of height 1 cannot be out of balance, so they are returned unchanged.
        if (a.isLeaf() || a.height < 2) return iA;
        DynamicTreeNode b = nodes.get(a.child1), c = nodes.get(a.child2);
        // Example: child2 of height 3 and child1 of height 1 give 2, so child2 is rotated up.
        int balance = c.height - b.height;
        if (balance > 1) return rotate(a, c, b, false);
        if (balance < -1) return rotate(a, b, c, true);
        return iA;
    }

    /**
     * Moves up, a child of a, to a's place; other is a's other child. up's taller child stays
     * under up and its shorter child goes to a.
     */
    private int rotate(DynamicTreeNode a, DynamicTreeNode up, DynamicTreeNode other, boolean upIsChild1) {
        DynamicTreeNode f = nodes.get(up.child1), g = nodes.get(up.child2);
        // a becomes up's first child, and up takes a's slot under a's old parent, or becomes the
        // root.
        up.child1 = a.id;
        up.parent = a.parent;
        a.parent = up.id;
        if (up.parent != -1) {
            DynamicTreeNode p = nodes.get(up.parent);
            if (p.child1 == a.id) p.child1 = up.id;
            else p.child2 = up.id;
        } else {
            root = up.id;
        }
        // The taller grandchild stays under up and the shorter moves down to a, which lowers the
        // heavy side; with f of height 2 and g of height 1, f stays and g moves.
        DynamicTreeNode keep = f.height > g.height ? f : g, move = keep == f ? g : f;
        up.child2 = keep.id;
        if (upIsChild1) a.child1 = move.id;
        else a.child2 = move.id;
        move.parent = a.id;
        // a's box and height are rebuilt first, because up's box and height depend on them.
        union(other.aabb, move.aabb, a.aabb);
        union(a.aabb, keep.aabb, up.aabb);
        a.height = 1 + Math.max(other.height, move.height);
        up.height = 1 + Math.max(a.height, keep.height);
        return up.id;
    }
}
