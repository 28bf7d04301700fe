/*
 * Turns a horizontal touch into a steering value and draws a knob at the matching place.
 * onTouchEvent writes deltaX on the UI thread and redraws; the field is volatile so another thread
 * can poll it through getDeltaX. Release or cancel sets it back to 0, so the control centres
 * itself when let go.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.math.Mathf;

/**
 * Vehicle HUD steering control dragged left or right. Like a steering wheel turned
 * anticlockwise, a drag to the left gives a positive value, which turns vehicles to their left
 * (towards +x when they face +z).
 */
public class SteeringButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile float deltaX;

    public SteeringButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Horizontal drag from the centre, from 1 at the left edge to -1 at the right edge.
     */
    public float getDeltaX() {
        return deltaX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Before layout the width is 0, and the touch is refused rather than divided by
                // zero.
                float half = getWidth() / 2f;
                if (half <= 0) return false;
                // With a width of 200, half is 100; a touch at x 25 gives (100 - 25) / 100 = 0.75,
                // and touches past either edge are held to 1 or -1.
                deltaX = Mathf.clamp((half - event.getX()) / half, -1, 1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                deltaX = 0;
                break;
            default:
                // Other actions, such as a second pointer, get View's default handling and no
                // redraw.
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    /**
     * Draws a translucent dark track and knob, the colour of the HUD buttons and D-pad, so they
     * show on a light scene, with a white centre on the knob at the drag offset.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The knob's radius is 0.8 of half the height, and the track is a band a third of that
        // radius above and below the centre line.
        float cy = getHeight() / 2f, r = cy * 0.8f;
        paint.setColor(0x99212121);
        canvas.drawRect(0, cy - r / 3, getWidth(), cy + r / 3, paint);
        // The knob travels only 80% of the half width: on a 200 wide view, deltaX 1 puts its
        // centre at 100 x 0.2 = 20 and -1 at 180.
        float x = getWidth() / 2f * (1 - deltaX * 0.8f);
        canvas.drawCircle(x, cy, r, paint);
        paint.setColor(0xCCFFFFFF);
        canvas.drawCircle(x, cy, r * 0.6f, paint);
    }
}
