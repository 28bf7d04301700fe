package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The cue ball, the only ball the player strikes.
 */
public class WhiteBall extends Ball {

    public WhiteBall(BilliardsMinigame minigame, int color, Vector3 position) {
        super(minigame, color, position);
    }

    /**
     * Strikes the ball along the cue, with strength from 0 to 1.
     */
    public void hit(float strength) {
        throw new UnsupportedOperationException("not written yet");
    }
}
