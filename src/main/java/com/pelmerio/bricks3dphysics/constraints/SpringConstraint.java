package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * A slider whose travel is pushed back towards 0 by a damped spring.
 */
public class SpringConstraint extends SliderConstraint {
    private float stiffness;
    private float damping;

    public SpringConstraint(Body bodyA, Vector3 pivotA, Vector3 axisA, Body bodyB, Vector3 pivotB) {
        super(bodyA, pivotA, axisA, bodyB, pivotB);
    }

    /**
     * Stiffness suited to the two bodies' masses.
     */
    public static float calculateStiffness(Body bodyA, Body bodyB, float factor) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public synchronized void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }

    public void setDamping(float damping) {
        this.damping = damping;
    }
}
