/*
 * A vertical hue strip for a color picker. Each row of a cached bitmap is painted in one hue,
 * running from 360 at the top down toward 0 at the bottom. A dark band marks the hue held in
 * element 0 of the linked ColorPicker's HSV array. Touches write a hue from the finger's y into
 * that array and call the picker's updateViews(true), and onDraw reads the same element back to
 * place the band. setColorPicker must be called first: onDraw draws nothing until it is, and touch
 * handling uses the picker without a null check.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class ColorBar extends View {

    private int width = 0, height = 0;
    private final float sliderSize;
    private final Paint paint;
    private Bitmap image;
    private ColorPicker colorPicker;

    public ColorBar(Context context) {
        this(context, null);
    }

    public ColorBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sliderSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            colorFromPoint(event.getY());
        }
        // Returning true claims the gesture, so ACTION_MOVE events keep arriving after
        // ACTION_DOWN.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // An image of another size is dropped, so the next draw builds one to fit.
        if (width != getWidth() || height != getHeight()) image = null;
        width = getWidth();
        height = getHeight();
        invalidate();
    }

    private void createImage() {
        int[] colors = new int[width * height];

        final float[] colorArray = new float[3];
        // Saturation and value stay at full, so only the hue varies from row to row.
        colorArray[1] = 1;
        colorArray[2] = 1;

        for (int i = 0; i < height; i++) {
            // Row i gets hue 360 - i*360/height, the inverse of colorFromPoint; with height 200,
            // row 50 gets 270 and the last row gets 1.8.
            float hue = 360.f - i * 360.0f / height;
            colorArray[0] = hue;
            Arrays.fill(colors, i * width, i * width + width, Color.HSVToColor(colorArray));
        }

        image = Bitmap.createBitmap(colors, width, height, Bitmap.Config.RGB_565);
    }

    public ColorPicker getColorPicker() {
        return colorPicker;
    }

    public void setColorPicker(ColorPicker colorPicker) {
        this.colorPicker = colorPicker;
    }

    public void colorFromPoint(float y) {
        // Maps y linearly to hue, 360 at the top and 0 at the bottom, and clamps touches outside
        // the view; with height 200, y 50 gives (200-50)*360/200 = 270.
        float hue = Math.max(0.f, Math.min(360.f, (height - y) * 360.f / height));
        colorPicker.getHSVColor()[0] = hue;
        colorPicker.updateViews(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (colorPicker == null || width == 0 || height == 0)
            return;

        // The bitmap is built only on the first draw at each nonzero size.
        if (image == null) {
            createImage();
        }

        canvas.drawBitmap(image, 0, 0, null);

        // Inverts colorFromPoint: hue 270 at height 200 puts the band at y 50, and the upper clamp
        // keeps the whole band, sliderSize tall, inside the view.
        float sliderY = Math.max(0.f, Math.min(height - sliderSize, (360.f - colorPicker.getHSVColor()[0]) / 360.f * height));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawRect(0, sliderY, width, sliderY + sliderSize, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF676767);
        canvas.drawRect(0, 0, width, height, paint);
    }
}
