/*
 * Wraps the platform seek bar so callers read and write its integer progress and maximum as a
 * value. A float passed in is rounded before it is set.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar read and written as a whole-number value from 0 to its maximum.
 */
public class SeekBar extends AppCompatSeekBar {

    public SeekBar(Context context) {
        super(context);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return getProgress();
    }

    /**
     * Rounded to the nearest whole number.
     */
    public void setValue(float value) {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2; the platform seek bar
        // then keeps progress within 0 and its maximum.
        setProgress(Math.round(value));
    }

    public void setMaxValue(int maxValue) {
        setMax(maxValue);
    }
}
