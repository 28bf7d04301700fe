/*
 * Converts dp to pixels by the display density, rounded: 10 dp at density 2.625 gives 26.25, which
 * rounds to 26.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.Context;

/**
 * Screen unit conversions.
 */
public final class UnitUtils {

    private UnitUtils() {
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
