package com.pelmerio.drawbricks.minigame.billiards;

/**
 * Sets up the coloured balls in a rack at the start of a round.
 */
public class Rack {

    /**
     * Places balls 1 to 9 side by side in the rack; balls[0] (the white ball) is left alone.
     */
    public void distributeBalls(Ball[] balls, float ballRadius) {
        throw new UnsupportedOperationException("not written yet");
    }
}
