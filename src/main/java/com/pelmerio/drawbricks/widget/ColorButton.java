/*
 * Draws the button's normal image first, then a circle of the colour from setInnerColor on top,
 * centred, with a radius of a quarter of the shorter side.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The toolbar button of the colour picker: its image with a disc of the current colour inside.
 */
public class ColorButton extends AppCompatImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInnerColor(int color) {
        // Forces full alpha so a colour passed with zero alpha still shows; for example,
        // 0x00336699 becomes 0xFF336699.
        paint.setColor(color | 0xFF000000);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 4f, paint);
    }
}
