package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vehicle HUD speed gauge from 0 to its max speed.
 */
public class Speedometer extends View {
    private int maxSpeed = 200;
    private int currentSpeed;

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public float getInvMaxSpeed() {
        return 1f / maxSpeed;
    }

    public void setCurrentSpeed(int currentSpeed) {
        this.currentSpeed = currentSpeed;
        invalidate();
    }
}
