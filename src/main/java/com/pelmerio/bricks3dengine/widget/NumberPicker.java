/*
 * Builds a horizontal row of a minus button, a text field and a plus button, and keeps a float
 * value between a minimum and a maximum. Both buttons share one click handler that adds or
 * subtracts step and then calls setValue, so clamping, rounding and the shown text are always
 * applied in one place. The listener fires only from button taps, and only when the value actually
 * changed after clamping.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.math.Mathf;

/**
 * Minus button, value and plus button. The buttons move the value by one step within the
 * minimum and maximum and notify the listener; setValue does not notify.
 */
public class NumberPicker extends LinearLayout {
    private final TextView valueView;
    private float value, minValue = 0, maxValue = 100, step = 1;
    private OnValueChangeListener onValueChangeListener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(createButton("-", -1));
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setMinEms(3);
        addView(valueView);
        addView(createButton("+", 1));
        // The text field is empty until setValue runs, so this shows the starting 0.
        setValue(0);
    }

    private Button createButton(String text, int direction) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(view -> {
            float oldValue = value;
            setValue(value + direction * step);
            // Comparing with the old value after clamping means a tap at the minimum or maximum,
            // which leaves the value unchanged, does not notify.
            if (value != oldValue && onValueChangeListener != null) {
                onValueChangeListener.onValueChange(this, value);
            }
        });
        return button;
    }

    public float getValue() {
        return value;
    }

    /**
     * Clamped to the range; rounded to 4 decimals so repeated steps such as 0.1 don't drift.
     */
    public void setValue(float value) {
        // Example: a sum such as 0.30000001 scales to 3000.0001, rounds to 3000 and is stored as
        // 0.3.
        this.value = Math.round(Mathf.clamp(value, minValue, maxValue) * 10000) / 10000f;
        // Whole values show without a decimal point, so 5.0 shows as "5" and 2.5 as "2.5"; the int
        // cast is used only for this display test.
        valueView.setText(this.value == (int) this.value ? String.valueOf((int) this.value) : String.valueOf(this.value));
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        // Re-applies the current value so it falls inside the new range; no listener is called.
        setValue(value);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public void setStep(float step) {
        // The current value is left as it is; only the size of the next tap's move changes.
        this.step = step;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.onValueChangeListener = listener;
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, float value);
    }
}
