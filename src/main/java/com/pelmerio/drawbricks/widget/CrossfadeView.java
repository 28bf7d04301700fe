/*
 * Both methods post their work, so the animation always starts on the view's UI thread and first
 * cancels any fade still running. The cover ends fully opaque after animateIn and gone after
 * animateOut.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A full-screen cover that hides scene changes: animateIn fades it in, animateOut fades it away.
 * Both may be called from any thread.
 */
public class CrossfadeView extends View {
    private static final long DURATION = 300;

    public CrossfadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fades the cover in, then runs onEnd on the UI thread.
     */
    public void animateIn(Runnable onEnd) {
        post(() -> {
            animate().cancel();
            // Starts from transparent only when the cover is hidden, so a fade-in that interrupts
            // a fade-out continues from the current alpha.
            if (getVisibility() != VISIBLE) {
                setAlpha(0);
                setVisibility(VISIBLE);
            }
            animate().alpha(1).setDuration(DURATION).withEndAction(onEnd);
        });
    }

    public void animateOut() {
        post(() -> {
            animate().cancel();
            // The cover is set GONE only when the fade ends, and an animateIn that comes later
            // cancels this fade first.
            animate().alpha(0).setDuration(DURATION).withEndAction(() -> setVisibility(GONE));
        });
    }
}
