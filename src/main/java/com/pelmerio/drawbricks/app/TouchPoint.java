/*
 * Expects one gesture's events in order: start on the first touch, then update on each later
 * event. Once set, changed stays true until the next start.
 */
package com.pelmerio.drawbricks.app;

import android.view.MotionEvent;

/**
 * Tells a tap from a drag: the gesture counts as changed once a second finger comes down or the
 * first one moves more than TOLERANCE pixels from where it started.
 */
public class TouchPoint {
    private static final float TOLERANCE = 10;

    private float startX;
    private float startY;
    private boolean changed;

    public void start(MotionEvent event) {
        startX = event.getX();
        startY = event.getY();
        changed = false;
    }

    public void update(MotionEvent event) {
        if (changed) return;
        float dx = event.getX() - startX;
        float dy = event.getY() - startY;
        // Compares squared distances, so no square root is taken. For example, dx 6 and dy 8 give
        // 100, which is not above 100, so the gesture is still a tap.
        changed = event.getPointerCount() > 1 || dx * dx + dy * dy > TOLERANCE * TOLERANCE;
    }

    public boolean isChanged() {
        return changed;
    }
}
