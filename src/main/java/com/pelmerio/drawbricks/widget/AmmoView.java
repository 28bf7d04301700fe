/*
 * Keeps a fill fraction set through setCurrentValue and draws a white rectangle the full height of
 * the view and that fraction of its width.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar that fills from left to right with the selected gun's ammo or reload progress.
 */
public class AmmoView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float currentValue = 1;

    public AmmoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * Sets the filled part, from 0 to 1. May be called from any thread.
     */
    public void setCurrentValue(float currentValue) {
        // Clamped, so 1.4 draws a full bar and -0.2 draws nothing.
        this.currentValue = Math.max(0, Math.min(1, currentValue));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * currentValue, getHeight(), paint);
    }
}
