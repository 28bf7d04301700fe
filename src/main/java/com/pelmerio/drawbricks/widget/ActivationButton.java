/*
 * Turns touches into state that a caller polls. While a side third is held, isActive, getDirection
 * and getTotalTime describe the press, and getActiveGroup names the group to act on. The fields
 * are volatile so that a reader on another thread sees the latest values written by the touch
 * events. init must run after groupSet is filled, or group 0 is chosen.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.TreeSet;

/**
 * Vehicle HUD button that drives the pieces of the selected activation group (horns, lights,
 * rotators, pistons). Its left third presses with direction -1, its right third with 1, and a
 * tap on the middle selects the next group.
 */
public class ActivationButton extends View {
    /**
     * The groups the current vehicle has; filled before init().
     */
    public final TreeSet<Integer> groupSet = new TreeSet<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int activeGroup;
    private volatile boolean active;
    private volatile int direction = 1;
    /**
     * Start of the current press on the uptime clock, which does not jump with wall-clock changes.
     */
    private volatile long downTime;

    public ActivationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Selects the first group of groupSet.
     */
    public void init() {
        // An empty set leaves group 0.
        activeGroup = groupSet.isEmpty() ? 0 : groupSet.first();
        active = false;
        invalidate();
    }

    public int getActiveGroup() {
        return activeGroup;
    }

    /**
     * Whether the button is being pressed.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * 1 or -1 as the press turns the group on or off (or drives it forward or back).
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Milliseconds of the current press.
     */
    public long getTotalTime() {
        // Returns 0 while not pressed; uses the same clock as downTime.
        return active ? SystemClock.uptimeMillis() - downTime : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the x position to 0, 1 or 2; for example, width 300 and x 150 give 450 / 300 = 1,
        // the middle. Math.max avoids dividing by a zero width, and a touch past the right edge
        // gives 3, which counts as the right side.
        int third = (int) (event.getX() * 3 / Math.max(1, getWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (third == 1) {
                    Integer next = groupSet.higher(activeGroup);
                    // Steps to the next larger group and wraps to the first; for example, groups
                    // {1,3,5} cycle 1, 3, 5, 1.
                    activeGroup = next != null ? next : groupSet.isEmpty() ? 0 : groupSet.first();
                } else {
                    // Only a side press starts a press; a middle tap leaves active unchanged.
                    direction = third < 1 ? -1 : 1;
                    downTime = SystemClock.uptimeMillis();
                    active = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any release ends the press, even one that began on the middle third.
                active = false;
                break;
            default:
                // Moves and other actions are consumed without a redraw, and the third under a
                // moving finger is not checked again.
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 3f, cy = getHeight() / 2f;
        paint.setColor(active ? 0xCCFFFFFF : 0x88FFFFFF);
        paint.setTextSize(cy);
        // The baseline sits at 1.3 times the half height, which places the glyphs about
        // mid-height.
        canvas.drawText("-", w / 2, cy * 1.3f, paint);
        canvas.drawText(String.valueOf(activeGroup), w * 1.5f, cy * 1.3f, paint);
        canvas.drawText("+", w * 2.5f, cy * 1.3f, paint);
    }
}
