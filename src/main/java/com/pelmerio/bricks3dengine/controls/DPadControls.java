/*
 * Custom Android view that turns a touch into two normalized axis values and redraws a knob to
 * match. While a finger is down or moving, its offset from the centre is divided by half the
 * smaller side and clamped, so a touch at the edge of the short side gives 1. Lifting or
 * cancelling sets both values back to 0. Callers poll the deltas or the action flags, and a
 * diagonal touch can report two actions at once.
 */
package com.pelmerio.bricks3dengine.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on-screen directional pad. The touch offset from its centre gives deltas from -1 to 1 on
 * each axis (y grows downwards) and the four direction actions.
 */
public class DPadControls extends View {

    /**
     * A delta beyond this value counts as an action in its direction.
     */
    private static final float ACTION_THRESHOLD = 0.5f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float deltaX = 0f;
    private float deltaY = 0f;

    public DPadControls(Context context) {
        this(context, null);
    }

    public DPadControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getDeltaX() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    public boolean isActionUp() {
        return deltaY < -ACTION_THRESHOLD;
    }

    public boolean isActionDown() {
        return deltaY > ACTION_THRESHOLD;
    }

    public boolean isActionLeft() {
        return deltaX < -ACTION_THRESHOLD;
    }

    public boolean isActionRight() {
        return deltaX > ACTION_THRESHOLD;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                float radius = Math.min(getWidth(), getHeight()) / 2f;
                // A view that has not been laid out has zero size; the touch is refused instead of
                // being divided by zero.
                if (radius <= 0) return false;
                // A 200 by 300 view gives radius 100; a touch at (150, 150) gives deltaX 0.5 and
                // deltaY 0, which is not beyond the action threshold.
                deltaX = clamp((event.getX() - getWidth() / 2f) / radius);
                deltaY = clamp((event.getY() - getHeight() / 2f) / radius);
                invalidate();
                // Returning true for the down event keeps the later move and up events coming to
                // this view.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                deltaX = 0f;
                deltaY = 0f;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Draws the pad as a translucent dark disc, the colour of the HUD buttons, so it shows on a
     * light scene, with a white knob at the touch offset.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setColor(0x99212121);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(0xCCFFFFFF);
        // The knob travels up to 0.6 of the radius and has a radius of 0.4, so at full deflection
        // on one axis it reaches the edge of the pad.
        canvas.drawCircle(cx + deltaX * radius * 0.6f, cy + deltaY * radius * 0.6f, radius * 0.4f, paint);
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
