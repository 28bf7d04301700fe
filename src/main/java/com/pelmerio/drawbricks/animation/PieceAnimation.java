/*
 * Base for animations stepped per frame. update gets the elapsed time, onDestroy is called when
 * the animation is dropped, and setActivity hands it the main activity.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.MainActivity;

/**
 * An animation of pieces that a character or vehicle control steps every frame while it runs.
 */
public abstract class PieceAnimation {
    protected MainActivity activity;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public abstract void update(float deltaTime);

    public void onDestroy() {
    }
}
