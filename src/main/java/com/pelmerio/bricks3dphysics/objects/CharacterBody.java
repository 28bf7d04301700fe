/*
 * Drives a body from stored inputs. onPreStep turns the move, turn and jump inputs into velocities
 * and caps falling speed, then lets Body.onPreStep add gravity and fill the solver data.
 * Afterwards it zeroes the world inverse inertia so the solver never rotates the body. Inputs only
 * take effect at the next step, and the ground test casts a short ray downwards from the body's
 * centre.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * A dynamic body for a walking character: it moves along its facing from the move input, turns
 * from the turn input, jumps, and falls no faster than the fall speed.
 */
public class CharacterBody extends Body {
    /**
     * Share of the horizontal velocity lost per second.
     */
    private static final float HORIZONTAL_DAMPING = 0.999f;
    /**
     * Turn rate in radians per second at full turn input.
     */
    private static final float TURN_SPEED = 3f;
    private float moveSpeed;
    private float moveInput;
    private float turnInput;
    private float jumpSpeed;
    private float fallSpeed;
    private boolean jumpRequested;

    public float getMoveSpeed() {
        return moveSpeed;
    }

    public void setMoveSpeed(float moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    /**
     * @param moveInput -1 (backward) to 1 (forward)
     */
    public void setMoveInput(float moveInput) {
        this.moveInput = moveInput;
    }

    /**
     * @param turnInput -1 to 1
     */
    public void setTurnInput(float turnInput) {
        this.turnInput = turnInput;
    }

    public void setJumpSpeed(float jumpSpeed) {
        this.jumpSpeed = jumpSpeed;
    }

    /**
     * @param fallSpeed Lowest vertical velocity, negative.
     */
    public void setFallSpeed(float fallSpeed) {
        this.fallSpeed = fallSpeed;
    }

    /**
     * Starts a jump if the character stands on something; the jump happens on the next step, so
     * this may be called from any thread.
     */
    public void jump() {
        jumpRequested = true;
    }

    /**
     * Clears the inputs and the velocities.
     */
    public void stop() {
        moveInput = 0f;
        turnInput = 0f;
        linearVelocity.setZero();
        angularVelocity.setZero();
    }

    /**
     * The move input accelerates the character by up to moveSpeed along its facing (+z), while
     * its horizontal velocity loses HORIZONTAL_DAMPING of itself per second, so moveSpeed over
     * -ln(1 - HORIZONTAL_DAMPING) is its top speed. The turn input spins it about the up axis;
     * contacts never tilt it.
     */
    @Override
    public void onPreStep(float deltaTime, Vector3 gravity) {
        Vector3 forward = Vector3Pool.get();
        forward.set(0f, 0f, 1f).applyQuaternion(quaternion);
        // e.g. moveInput 1, moveSpeed 10 and deltaTime 0.02 add 0.2 along the facing.
        linearVelocity.multiplyAdd(moveInput * moveSpeed * deltaTime, forward);
        // Equal to 0.001^deltaTime, e.g. ≈ 0.871 for a step of 0.02 s, so after one second 0.1% of
        // the horizontal speed is left; with moveSpeed 10 the top speed is 10 / 6.908 ≈ 1.45.
        float damping = (float) Math.pow(1f - HORIZONTAL_DAMPING, deltaTime);
        linearVelocity.x *= damping;
        linearVelocity.z *= damping;
        // The request is used up here even when the character is in the air, so a jump pressed
        // mid-air is not kept for later.
        if (jumpRequested) {
            jumpRequested = false;
            if (isOnGround()) linearVelocity.y = jumpSpeed;
        }
        // Caps the downward speed, e.g. -25 becomes -20 with fallSpeed -20; fallSpeed is 0 until
        // set, so the vertical velocity never goes below 0 at this point.
        linearVelocity.y = Math.max(linearVelocity.y, fallSpeed);
        // Replaced rather than added, so the turn input alone sets the spin; e.g. turnInput 0.5
        // gives 1.5 rad/s about y.
        angularVelocity.set(0f, turnInput * TURN_SPEED, 0f);
        Vector3Pool.free(forward);
        // Runs after the velocity changes so that its wake-up check sees them, and before the
        // zeroing below because it refills the world inertia.
        super.onPreStep(deltaTime, gravity);
        Matrix3.setZero(solveProperties.invInertiaWorld);
    }

    /**
     * Whether a short ray down from the centre meets something within a tenth of the height below
     * the feet.
     */
    private boolean isOnGround() {
        // No world or no shapes (an empty box) counts as not on the ground.
        if (world == null || aabb.isEmpty()) return false;
        Vector3 end = Vector3Pool.get();
        end.copy(position);
        // The ray ends a tenth of the body's height below the bottom of its box; e.g. a box from y
        // 0 to 2 gives an end at y -0.2.
        end.y = aabb.min.y - (aabb.max.y - aabb.min.y) * 0.1f;
        RaycastHit<Body> hit = new RaycastHit<>();
        // The body is on Raycaster.IGNORED_LAYER only while the ray is cast, and is taken off it
        // straight after.
        layers.set(Raycaster.IGNORED_LAYER);
        world.raycast(position, end, hit);
        layers.unset(Raycaster.IGNORED_LAYER);
        Vector3Pool.free(end);
        return hit.hasHit;
    }
}
