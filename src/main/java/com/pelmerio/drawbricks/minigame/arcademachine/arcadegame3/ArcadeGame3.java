package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import java.util.List;

/**
 * The third arcade machine game: sprites moving on a screen whose edges wrap around.
 */
public class ArcadeGame3 {

    public float getWidth() {
        throw new UnsupportedOperationException("not written yet");
    }

    public float getHeight() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The sprites that may touch sprite this frame.
     */
    public List<Sprite> findCollisionCandidates(Sprite sprite) {
        throw new UnsupportedOperationException("not written yet");
    }
}
