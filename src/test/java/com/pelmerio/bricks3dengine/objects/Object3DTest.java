/*
 * Checks the scene graph. World position, rotation and direction come from nested local transforms
 * and are recomputed by updateMatrix from the object it is called on; the test also covers
 * re-parenting. It then checks the depth-first walk of forEach and its early stop. addChild
 * returns the object it was called on, so several children can be chained onto one parent.
 */
package com.pelmerio.bricks3dengine.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class Object3DTest {

    private static void assertNear(Vector3 expected, Vector3 actual) {
        assertEquals(actual.x + "," + actual.y + "," + actual.z, 0, expected.distanceTo(actual), 1e-4f);
    }

    @Test
    public void worldMatricesFollowParents() {
        Object3D root = new Object3D(), parent = new Object3D(), other = new Object3D(), child = new Object3D();
        root.addChild(parent).addChild(other);
        parent.addChild(child);
        parent.position.set(10, 0, 0);
        parent.quaternion.setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        parent.scale.set(2, 2, 2);
        child.position.set(0, 0, 5);
        child.quaternion.setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        root.position.set(0, 1, 0);
        // World values are refreshed by this call, so it must follow every local change, as it
        // does again after parent.position.y = 7.
        root.updateMatrix();
        // (0, 0, 5) scaled by 2, turned a quarter about y, then moved by the parent and the root.
        assertNear(new Vector3(20, 1, 0), child.getWorldPosition(new Vector3()));
        Quaternion half = new Quaternion().setFromAxisAngle(Vector3.up, (float) Math.PI);
        // Two quarter turns about y, parent's and child's, make a half turn.
        assertEquals(1, Math.abs(child.getWorldQuaternion(new Quaternion()).dot(half)), 1e-5f);
        // The half turn maps local +z to (0, 0, -1).
        assertNear(new Vector3(0, 0, -1), child.getWorldDirection());

        parent.position.y = 7;
        root.updateMatrix();
        // Only the parent's y changed, and its 7 adds to the root's 1.
        assertNear(new Vector3(20, 8, 0), child.getWorldPosition(new Vector3()));

        // Moved under another parent the child keeps its local transform, then alone it has only its own.
        child.setParent(other);
        // setParent also takes the child out of its old parent's children.
        assertEquals(0, parent.getChildCount());
        root.updateMatrix();
        // other has no transform of its own, so only root's (0, 1, 0) is added to (0, 0, 5).
        assertNear(new Vector3(0, 1, 5), child.getWorldPosition(new Vector3()));
        child.remove();
        child.updateMatrix();
        // With no parent left, updateMatrix on the child makes its world position its local one.
        assertNear(new Vector3(0, 0, 5), child.getWorldPosition(new Vector3()));
    }

    @Test
    public void forEachVisitsDepthFirstAndStopsWhenTold() {
        Object3D root = new Object3D().setName("root"), a = new Object3D().setName("a");
        root.addChild(a.addChild(new Object3D().setName("a1")).addChild(new Object3D().setName("a2")))
                .addChild(new Object3D().setName("b"));
        List<String> names = new ArrayList<>();
        // forEach returns true when the visitor never returned false.
        assertTrue(root.forEach(o -> names.add(o.getName())));
        assertEquals("[root, a, a1, a2, b]", names.toString());

        names.clear();
        // The visitor returns false at a1, so the walk stops there before a2 and b, and forEach
        // returns false.
        assertFalse(root.forEach(o -> names.add(o.getName()) && !o.getName().equals("a1")));
        assertEquals("[root, a, a1]", names.toString());
    }
}
