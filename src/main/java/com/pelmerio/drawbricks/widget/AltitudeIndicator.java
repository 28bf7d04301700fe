package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vehicle HUD gauge of an aircraft's altitude.
 */
public class AltitudeIndicator extends View {
    private float value;

    public AltitudeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }
}
