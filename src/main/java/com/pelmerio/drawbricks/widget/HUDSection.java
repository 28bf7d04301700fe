/*
 * Each setter rebuilds the text at once from both fields and posts only the setText call to the
 * view's thread.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * A minigame scoreboard figure: a whole number, followed by "xN" while the multiplier is above 1.
 * Both setters may be called from any thread.
 */
public class HUDSection extends AppCompatTextView {
    private int value;
    private int multiplier = 1;

    public HUDSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return value;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setValue(float value) {
        // Rounded up, so 12.1 shows 13 and -0.5 shows 0.
        this.value = (int) Math.ceil(value);
        refresh();
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
        refresh();
    }

    private void refresh() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; for example, value 40
        // with multiplier 3 reads "40 x3".
        String text = multiplier > 1
                ? String.format(Locale.ENGLISH, "%d x%d", value, multiplier)
                : String.valueOf(value);
        post(() -> setText(text));
    }
}
