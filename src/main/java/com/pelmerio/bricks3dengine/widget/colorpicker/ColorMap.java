/*
 * A saturation/brightness square for a color picker. Its bitmap shows, at the hue read from the
 * linked ColorPicker's HSV array, saturation rising left to right and brightness falling top to
 * bottom, and a ring marks the current saturation and brightness. Touches write those two
 * components into the same array and call updateViews(false), and onDraw reads them back through
 * pointFromColor to place the ring. The hue is sampled only inside createImage, and onDraw
 * rebuilds the bitmap only when it is null, so a new hue appears only after createImage is called
 * again. The picker must be set before touches arrive or createImage runs.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class ColorMap extends View {

    /**
     * Side in pixels of the square blocks that share one computed color, which cuts HSVToColor
     * calls to one per 64 pixels.
     */
    public static final byte SKIP_PIXEL_COUNT = 8;

    private int width = 0, height = 0;
    private final float sliderSize;
    private final Paint paint;
    private Bitmap image;
    private ColorPicker colorPicker;

    public ColorMap(Context context) {
        this(context, null);
    }

    public ColorMap(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sliderSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            colorFromPoint(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // An image of another size is dropped, so the next createImage or draw builds one to fit.
        if (width != getWidth() || height != getHeight()) image = null;
        width = getWidth();
        height = getHeight();
        invalidate();
    }

    public ColorPicker getColorPicker() {
        return colorPicker;
    }

    public void setColorPicker(ColorPicker colorPicker) {
        this.colorPicker = colorPicker;
    }

    public void createImage() {
        if (width == 0 || height == 0) {
            return;
        }

        int[] colors = new int[width * height];

        float[] colorArray = new float[3];
        colorArray[0] = colorPicker.getHSVColor()[0];

        // Colors are computed once per SKIP_PIXEL_COUNT x SKIP_PIXEL_COUNT block
        for (int y = 0; y < height; y += SKIP_PIXEL_COUNT) {
            // Brightness falls linearly from 1 at the top row; with height 400, the block starting
            // at y 100 gets 1 - 0.25 = 0.75.
            float brightness = 1.f - (y * 100.f) / height / 100.f;
            colorArray[2] = brightness;
            for (int x = 0; x < width; x += SKIP_PIXEL_COUNT) {
                // Saturation rises linearly from 0 at the left edge; with width 400, the block at
                // x 200 gets 0.5, the same value colorFromPoint stores for a touch there.
                float saturation = (x * 100.f) / width / 100.f;
                colorArray[1] = saturation;

                int color = Color.HSVToColor(colorArray);
                for (int ySkip = 0; ySkip < SKIP_PIXEL_COUNT && (y + ySkip) <= height; ySkip++) {
                    int startIndex = (y + ySkip) * width + x;

                    if (startIndex > colors.length) {
                        startIndex = colors.length - 1;
                    }

                    int endIndex;
                    if ((width - x) >= (SKIP_PIXEL_COUNT * 2)) {
                        endIndex = startIndex + SKIP_PIXEL_COUNT;
                    } else {
                        endIndex = startIndex + (width - x);
                    }

                    // Clamping endIndex keeps Arrays.fill inside the array on the last rows.
                    if (endIndex > colors.length) {
                        endIndex = colors.length;
                    }

                    Arrays.fill(colors, startIndex, endIndex, color);
                }
            }
        }

        // An existing bitmap, always of the current size, is reused, and setPixels overwrites every
        // pixel of it.
        if (image == null) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        image.setPixels(colors, 0, width, 0, 0, width, height);
    }

    public void colorFromPoint(float x, float y) {
        // Inverts createImage's mapping: with a 400 by 400 view, a touch at (200, 100) stores
        // saturation 0.5 and brightness 0.75.
        float saturation = x * 100.f / width;
        float brightness = (100.f - y * 100.f / height);

        colorPicker.getHSVColor()[1] = saturation / 100;
        colorPicker.getHSVColor()[2] = brightness / 100;

        colorPicker.updateViews(false);
    }

    public PointF pointFromColor() {
        PointF point = new PointF();

        float[] hsv = colorPicker.getHSVColor();

        // The ring center is kept half a sliderSize in from each edge; saturation 0.5 at width 400
        // gives x 200, while brightness 1 gives y 0, which is raised to the offset.
        float offset = sliderSize / 2.f;
        point.x = Math.max(offset, Math.min(width - offset, hsv[1] * width));
        point.y = Math.max(offset, Math.min(height - offset, height - hsv[2] * height));

        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (colorPicker == null || width == 0 || height == 0)
            return;

        if (image == null) {
            createImage();
        }

        canvas.drawBitmap(image, 0, 0, null);

        PointF point = pointFromColor();

        // A white ring drawn around a smaller black one stays visible over both light and dark
        // parts of the map.
        paint.setColor(0xCCFFFFFF);
        canvas.drawCircle(point.x, point.y, sliderSize, paint);

        paint.setColor(0xCC000000);
        canvas.drawCircle(point.x, point.y, sliderSize * 0.8f, paint);

        paint.setColor(0xFF676767);
        canvas.drawRect(0, 0, width, height, paint);
    }
}
