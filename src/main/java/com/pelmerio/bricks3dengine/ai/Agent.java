package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Steers a position and orientation, optionally inside a parent-child hierarchy. World values come
 * from the parent chain, and a root's world values are its local ones.
 */
public class Agent {

    private static int instanceCount = 0;
    private final List<Agent> children = Collections.synchronizedList(new ArrayList<>());
    public final Vector3 position;
    public final Quaternion quaternion;
    public final int id = instanceCount++;
    /**
     * Pi. rotateTo turns at most maxTurnRate * deltaTime per call, so at deltaTime 0.016 a step is
     * about 0.05.
     */
    protected float maxTurnRate = (float) Math.PI;
    private Quaternion initialOrientation;
    private Vector3 rotationAxis;
    private float[] rotationLimits;
    private Agent parent;
    private Vector3 worldPosition;
    private Quaternion worldQuaternion;
    private String name = "";
    private ArrayAssoc<Object> tags;

    public Agent() {
        position = new Vector3();
        quaternion = new Quaternion();
    }

    public Agent(Object3D object) {
        this.name = object.getName();
        // These are the object's own position and quaternion instances, so moving the agent moves
        // the object. The children mirror the object's child hierarchy.
        this.position = object.position;
        this.quaternion = object.quaternion;
        for (int i = 0; i < object.getChildCount(); i++) {
            addChild(new Agent(object.getChildAt(i)));
        }
        // Fills in the children's world transforms, which stay zero until computed.
        updateWorldTransform();
    }

    /**
     * A body-based agent shares the body's position and quaternion but takes no name or children.
     */
    public Agent(Body body) {
        this.position = body.position;
        this.quaternion = body.quaternion;
    }

    public void setTag(Object value) {
        setTag("tag", value);
    }

    public Object getTag() {
        return getTag("tag");
    }

    public void setTag(String key, Object value) {
        if (tags == null)
            tags = new ArrayAssoc<>();
        tags.put(key, value);
    }

    public Object getTag(String key) {
        return getTag(key, null);
    }

    public Object getTag(String key, Object defaultValue) {
        // Reading also creates the tag map when none exists.
        if (tags == null)
            tags = new ArrayAssoc<>();
        return tags.get(key, defaultValue);
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = (value != null) ? value : "";
    }

    public void setInitialDirection(Vector3 direction) {
        setInitialDirection(direction, Vector3.up);
    }

    public void setInitialDirection(Vector3 direction, Vector3 up) {
        if (initialOrientation == null)
            initialOrientation = new Quaternion();
        initialOrientation.lookAt(direction, up);
    }

    public Quaternion getInitialOrientation() {
        return initialOrientation;
    }

    /**
     * Runs top-down, since a parent's world values must be current before a child's. Calling it on
     * a child alone uses the parent's last computed values.
     */
    public void updateWorldTransform() {
        if (parent != null) {
            Vector3 wp = getWorldPosition();
            Quaternion wq = getWorldQuaternion();
            // World rotation = parent world rotation × local rotation.
            parent.getWorldQuaternion().multiply(quaternion, wq);
            position.transform(parent.getWorldPosition(), parent.getWorldQuaternion(), wp);
        }
        synchronized (children) {
            for (Agent child : children) {
                child.updateWorldTransform();
            }
        }
    }

    /**
     * Faces the target at once. The initial orientation is applied after the look rotation, then
     * the result is converted into the parent's local space.
     */
    public void lookAt(Vector3 target) {
        Vector3 direction = Vector3Pool.get();
        direction.subVectors(target, getWorldPosition());
        quaternion.lookAt(direction);
        if (initialOrientation != null) {
            quaternion.multiply(initialOrientation);
        }
        if (parent != null) {
            Transform.worldQuaternionToLocal(parent.getWorldQuaternion(), quaternion);
        }
        Vector3Pool.free(direction);
    }

    public void rotateTo(Vector3 target, float deltaTime) {
        rotateTo(target, deltaTime, .0001f);
    }

    /**
     * Like lookAt, the target rotation is converted into the parent's local space. The turn is
     * limited to maxTurnRate * deltaTime within tolerance.
     */
    public void rotateTo(Vector3 target, float deltaTime, float tolerance) {
        Vector3 direction = Vector3Pool.get();
        Quaternion targetQuaternion = QuaternionPool.get();
        direction.subVectors(target, getWorldPosition());
        targetQuaternion.lookAt(direction);
        if (initialOrientation != null) {
            targetQuaternion.multiply(initialOrientation);
        }
        if (parent != null) {
            Transform.worldQuaternionToLocal(parent.getWorldQuaternion(), targetQuaternion);
        }
        quaternion.rotateTo(targetQuaternion, maxTurnRate * deltaTime, tolerance);
        // With an axis set, the result is reduced to its angle about that axis, so the agent
        // rotates about that axis only.
        if (rotationAxis != null) {
            float angle = quaternion.getAngle(rotationAxis);
            if (rotationLimits != null) {
                angle = Mathf.normalizeAngle(angle);
                // Limits are stored in degrees and converted here. The angle is normalized before
                // clamping.
                angle = Mathf.clamp(angle, Mathf.toRadians(rotationLimits[0]), Mathf.toRadians(rotationLimits[1]));
            }
            quaternion.setFromAxisAngle(rotationAxis, angle);
        }
        Vector3Pool.free(direction);
        QuaternionPool.free(targetQuaternion);
    }

    /**
     * Forward is local +Z, turned by the local rotation and by the initial orientation when one is
     * set.
     */
    public Vector3 getDirection(Vector3 output) {
        output.set(0f, 0f, 1f);
        if (initialOrientation != null) {
            Quaternion targetQuaternion = QuaternionPool.get();
            targetQuaternion.copy(quaternion).multiply(initialOrientation);
            output.applyQuaternion(targetQuaternion);
            QuaternionPool.free(targetQuaternion);
        } else {
            output.applyQuaternion(quaternion);
        }
        return output.normalize();
    }

    public Vector3 getWorldPosition() {
        // worldPosition and worldQuaternion are non-null only while a parent is set.
        return (parent != null) ? worldPosition : position;
    }

    public Quaternion getWorldQuaternion() {
        return (parent != null) ? worldQuaternion : quaternion;
    }

    public Vector3 getWorldDirection(Vector3 output) {
        output.set(0f, 0f, 1f);
        if (initialOrientation != null) {
            Quaternion targetQuaternion = QuaternionPool.get();
            targetQuaternion.copy(getWorldQuaternion()).multiply(initialOrientation);
            output.applyQuaternion(targetQuaternion);
            QuaternionPool.free(targetQuaternion);
        } else {
            output.applyQuaternion(getWorldQuaternion());
        }
        return output.normalize();
    }

    public float getMaxTurnRate() {
        return maxTurnRate;
    }

    public void setMaxTurnRate(float value) {
        maxTurnRate = value;
    }

    public void setRotationAxis(Vector3 value) {
        // A min greater than max means no limits are stored. Any limits set earlier are kept.
        setRotationAxis(value, Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public void setRotationAxis(Vector3 value, float min, float max) {
        rotationAxis = value;
        if (min <= max) {
            rotationLimits = new float[]{min, max};
        }
    }

    public void setParent(Agent parent) {
        if (parent != null) {
            // New world fields start at zero until updateWorldTransform runs.
            worldPosition = new Vector3();
            worldQuaternion = new Quaternion();
        } else {
            worldPosition = null;
            worldQuaternion = null;
        }
        this.parent = parent;
    }

    public void remove() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public void addChild(Agent child) {
        // Adding a child that already belongs here does nothing. A child of another parent is
        // detached first.
        if (child != null && child.parent != this) {
            child.remove();
            child.setParent(this);
            children.add(child);
        }
    }

    public void removeChild(Agent child) {
        if (child != null && child.parent == this) {
            child.setParent(null);
            children.remove(child);
        }
    }

    public Agent getChildAt(int index) {
        // An out-of-range index returns null.
        return (index >= 0 && index < children.size()) ? children.get(index) : null;
    }

    public Agent getChildByName(String name) {
        synchronized (children) {
            for (Agent child : children) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
        }
        return null;
    }
}
