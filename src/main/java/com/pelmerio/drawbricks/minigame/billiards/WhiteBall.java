/*
 * Extends Ball with a strike aimed by the orbit camera's azimuth, and with a fall that puts the
 * ball back instead of scoring.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The cue ball, the only ball the player strikes. When it falls, it goes back to its start and
 * the multiplier restarts at 1.
 */
public class WhiteBall extends Ball {
    /**
     * Speed of a full-strength shot, in world units per second.
     */
    private static final float MAX_SPEED = 500;

    public WhiteBall(BilliardsMinigame minigame, int color, Vector3 position) {
        super(minigame, color, position);
    }

    /**
     * Strikes the ball along the cue, with strength from 0 to 1. The cue lies behind the ball on
     * the camera's azimuth, so the ball moves away from the camera.
     */
    public void hit(float strength) {
        // Rotating about world up by the camera's azimuth makes the shot follow wherever the
        // player has orbited.
        Quaternion quaternion = new Quaternion().setFromAxisAngle(Vector3.up, minigame.orbitControls.getAzimuthalAngle());
        // The velocity is set rather than added, so any remaining motion is replaced. Strength 0.5
        // gives 250 along -z before the rotation.
        body.linearVelocity.set(0, 0, -MAX_SPEED * strength).applyQuaternion(quaternion);
        body.setSleeping(false);
    }

    @Override
    protected void onFall() {
        // reset returns the body to the world and the mesh to view. Unlike other balls, no score
        // is added and turnHitCount is left unchanged.
        reset();
        minigame.hudsScore.setMultiplier(1);
    }
}
