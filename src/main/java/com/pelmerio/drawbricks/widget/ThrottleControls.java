/*
 * A vertical lever whose value runs from 1 at the top through 0 at the middle to -1 at the bottom.
 * Touch down and moves set it through setValue, which redraws; lifting the finger leaves it where
 * it was. The value is volatile so another thread can read it through getValue, while the D-pad
 * flag is only stored and returned here.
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
 * Vehicle HUD throttle lever; negative values mean reverse. Vehicles with main rotors use it in
 * D-pad mode. Dragging sets the value from 1 at the top through 0 at the middle to -1 at the
 * bottom; the lever stays where it is released.
 */
public class ThrottleControls extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Held until the next touch or setValue; nothing here returns it to 0.
     */
    private volatile float value;
    private boolean dPadMode;

    public ThrottleControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        // invalidate, unlike postInvalidate, must be called on the UI thread, so setValue has to
        // be too.
        invalidate();
    }

    public boolean isDPadMode() {
        return dPadMode;
    }

    public void setDPadMode(boolean dPadMode) {
        this.dPadMode = dPadMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // ACTION_UP is consumed without touching the value, which keeps the lever where it was
        // released; cancel and other actions return false.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return action == MotionEvent.ACTION_UP;
        float half = getHeight() / 2f;
        // Before layout the height is 0, and the touch is refused rather than divided by zero.
        if (half <= 0) return false;
        // With a height of 100, half is 50; a touch at y 10 gives (50 - 10) / 50 = 0.8, and
        // touches above or below the view are held to 1 or -1.
        setValue(Mathf.clamp((half - event.getY()) / half, -1, 1));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, half = getHeight() / 2f;
        paint.setColor(0x55FFFFFF);
        canvas.drawRect(cx - 4, 0, cx + 4, getHeight(), paint);
        paint.setColor(0xAAFFFFFF);
        // The knob moves 80% of the half height from the centre: on a 100 high view, value 1 puts
        // it at y 10 and -1 at y 90; its radius is 0.8 of half the width.
        canvas.drawCircle(cx, half - value * half * 0.8f, cx * 0.8f, paint);
    }
}
