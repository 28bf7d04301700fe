package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * A billiard ball: a mesh that follows its body in the minigame's world. It has fallen once it
 * drops through a hole.
 */
public class Ball {
    protected final BilliardsMinigame minigame;
    public Mesh mesh;
    public Body body;
    public boolean fallen = false;

    public Ball(BilliardsMinigame minigame, int color, Vector3 position) {
        this.minigame = minigame;
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Puts the ball back on the table, at rest.
     */
    public void reset() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Moves the mesh to the body and checks whether the ball has fallen.
     */
    public void update() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void destroy() {
        throw new UnsupportedOperationException("not written yet");
    }
}
