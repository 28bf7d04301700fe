package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vehicle HUD throttle lever; negative values mean reverse. Vehicles with main rotors use it in
 * D-pad mode.
 */
public class ThrottleControls extends View {
    private float value;
    private boolean dPadMode;

    public ThrottleControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public boolean isDPadMode() {
        return dPadMode;
    }

    public void setDPadMode(boolean dPadMode) {
        this.dPadMode = dPadMode;
    }
}
