/*
 * Draws the latest value, rounded to a whole number, over a translucent black panel with the unit
 * beneath it; all text sizes follow the view's width.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vehicle HUD gauge of an aircraft's altitude, in figures on a dark panel. The value may be set
 * from any thread.
 */
public class AltitudeIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Written by setValue and read in onDraw; postInvalidate asks for the redraw on the UI thread.
     */
    private float value;

    public AltitudeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void setValue(float value) {
        this.value = value;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(width / 3);
        // Math.round shows whole units, so 12.5 shows 13; the figure's baseline is at half height.
        canvas.drawText(String.valueOf(Math.round(value)), width / 2, height / 2, paint);
        paint.setTextSize(width / 4);
        // The unit label sits one large text size below the figure.
        canvas.drawText("ft", width / 2, height / 2 + width / 3, paint);
    }
}
