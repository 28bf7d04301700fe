/*
 * Draws a square gauge sized to the smaller side of the view: a translucent disc, a faint 270
 * degree track, a white arc whose sweep is the absolute speed over the max speed, and the speed
 * with its unit. Each setter stores its value and calls postInvalidate, so the next onDraw on the
 * UI thread reads both fields together.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vehicle HUD speed gauge from 0 to its max speed: a dark dial whose arc fills with the speed, and
 * the speed in figures. The values may be set from any thread.
 */
public class Speedometer extends View {
    /**
     * One Paint serves every shape and text, so onDraw sets its style, colour, stroke width or
     * text size before each use; the centre alignment set in the constructor makes drawText's x
     * the middle of the text.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dial = new RectF();
    /**
     * Used until setMaxSpeed replaces it.
     */
    private int maxSpeed = 200;
    private int currentSpeed;

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        postInvalidate();
    }

    /**
     * onDraw multiplies the speed by this to get the filled fraction; a max of 200 gives 0.005.
     */
    public float getInvMaxSpeed() {
        return 1f / maxSpeed;
    }

    public void setCurrentSpeed(int currentSpeed) {
        this.currentSpeed = currentSpeed;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gauge is laid out in a square of the smaller side at the top left, so a 300 x 200
        // view draws in its left 200 x 200, with a stroke of 20.
        float size = Math.min(getWidth(), getHeight()), stroke = size / 10f;
        // Reversing shows its speed as driving forward does.
        int speed = Math.abs(currentSpeed);
        // A dark disc keeps the white figures readable over a bright sky.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        // A stroke is centred on its path, so insetting the arc's box by a whole stroke puts the
        // band between half a stroke and one and a half strokes inside the disc's edge.
        dial.set(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // A 270 degree dial open at the bottom, filled clockwise from its lower left end.
        paint.setColor(0x44FFFFFF);
        canvas.drawArc(dial, 135, 270, false, paint);
        paint.setColor(Color.WHITE);
        // The fraction is capped at 1: with a max of 200, speed 50 sweeps 0.25 x 270 = 67.5
        // degrees from the lower left, and speed 250 fills all 270.
        canvas.drawArc(dial, 135, 270 * Math.min(1, speed * getInvMaxSpeed()), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4);
        // The figures sit just below the centre at a quarter of the size, and the smaller unit
        // below them at 0.8 of it.
        canvas.drawText(String.valueOf(speed), size / 2, size * 0.6f, paint);
        paint.setTextSize(size / 9);
        canvas.drawText("km/h", size / 2, size * 0.8f, paint);
    }
}
