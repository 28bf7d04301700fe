package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

public class SteeringAgent extends Agent {

    private final ArrayList<SteeringBehavior> behaviors = new ArrayList<>(1);
    public final Vector3 velocity = new Vector3();
    protected float maxSpeed = 100f;

    public SteeringAgent() {
    }

    public SteeringAgent(Object3D object) {
        super(object);
    }

    public SteeringAgent(Body body) {
        super(body);
    }

    public void addBehavior(SteeringBehavior behavior) {
        if (!behaviors.contains(behavior)) {
            // A behavior already in the list is not added again.
            behavior.agent = this;
            behaviors.add(behavior);
        }
    }

    public void removeBehavior(SteeringBehavior behavior) {
        if (behaviors.contains(behavior)) {
            behavior.agent = null;
            behaviors.remove(behavior);
        }
    }

    public SteeringBehavior getBehaviorAt(int index) {
        return (index >= 0 && index < behaviors.size()) ? behaviors.get(index) : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends SteeringBehavior> T getBehaviorByClass(Class<T> classType) {
        for (SteeringBehavior behavior : behaviors) {
            if (behavior.getClass() == classType) {
                return (T) behavior;
            }
        }
        return null;
    }

    /**
     * Sums the enabled behaviors' steering and adds steering × deltaTime to velocity, capped at
     * maxSpeed. It then moves by velocity × deltaTime and turns toward the new position.
     */
    public void update(float deltaTime) {
        Vector3 behaviorSteering = Vector3Pool.get();
        Vector3 steering = Vector3Pool.get();
        steering.setZero();
        for (SteeringBehavior behavior : behaviors) {
            // Rebound on every update, so a behavior shared by several agents computes for the
            // agent being updated.
            behavior.agent = this;
            // Zeroed for each behavior, since some write only part of the output or return it
            // untouched.
            behaviorSteering.setZero();
            if (behavior.enabled) {
                steering.add(behavior.calculate(deltaTime, behaviorSteering));
            }
        }
        velocity.multiplyAdd(deltaTime, steering);
        Vector3Pool.free(behaviorSteering).free(steering);
        float speedSq = velocity.lengthSq();
        // Squared comparison: with maxSpeed 100, a speedSq above 10000 is scaled down to length
        // 100.
        if (speedSq > maxSpeed * maxSpeed) {
            velocity.setLength(maxSpeed);
        }
        Vector3 newPosition = Vector3Pool.get();
        newPosition.copy(position).multiplyAdd(deltaTime, velocity);
        // Below a speed of about 0.003 the orientation is left alone, so a standing agent keeps
        // its heading.
        if (velocity.lengthSq() > .00001f) {
            // A turn rate of zero or less snaps straight to the new facing.
            if (maxTurnRate > 0) {
                rotateTo(newPosition, deltaTime);
            } else {
                lookAt(newPosition);
            }
        }
        position.copy(newPosition);
        Vector3Pool.free(newPosition);
        updateWorldTransform();
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float value) {
        maxSpeed = value;
    }

}
