package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A dynamic body for a walking character: it moves along its facing from the move input, turns
 * from the turn input, jumps, and falls no faster than the fall speed.
 */
public class CharacterBody extends Body {
    private float moveSpeed;
    private float moveInput;
    private float turnInput;
    private float jumpSpeed;
    private float fallSpeed;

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
     * Starts a jump if the character stands on something.
     */
    public void jump() {
        throw new UnsupportedOperationException("not written yet");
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

    @Override
    public void onPreStep(float deltaTime, Vector3 gravity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
