/*
 * Converts dp to pixels, rounding, using the screen density read once at construction. For
 * example, 10 dp at density 1.5 gives 15 px.
 */
package com.belrito.android.ui;

import android.content.Context;

public class DisplayMetricsHelper {
    private final float density;

    public DisplayMetricsHelper(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public int dpToPx(int dp) {
        return Math.round(dp * density);
    }
}
