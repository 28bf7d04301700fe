package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vehicle HUD steering control dragged left or right.
 */
public class SteeringButton extends View {

    public SteeringButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Horizontal drag from the centre, negative to the left.
     */
    public float getDeltaX() {
        throw new UnsupportedOperationException("not written yet");
    }
}
