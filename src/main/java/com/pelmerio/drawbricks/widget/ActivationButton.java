package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.TreeSet;

/**
 * Vehicle HUD button that drives the pieces of the selected activation group (horns, lights,
 * rotators, pistons).
 */
public class ActivationButton extends View {
    /**
     * The groups the current vehicle has; filled before init().
     */
    public final TreeSet<Integer> groupSet = new TreeSet<>();

    public ActivationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selects the first group of groupSet.
     */
    public void init() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getActiveGroup() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Whether the button is being pressed.
     */
    public boolean isActive() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * 1 or -1 as the press turns the group on or off (or drives it forward or back).
     */
    public int getDirection() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Milliseconds of the current press.
     */
    public long getTotalTime() {
        throw new UnsupportedOperationException("not written yet");
    }
}
