package cz.dorvezo.util;

import android.util.TypedValue;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Converts density-independent sizes to pixels.
 */
public class Units {

    /**
     * Returns the size in pixels, rounded, of the given number of dp.
     */
    public static int dp(float dp) {
        // Rounded to the nearest pixel: 16 dp at density 2.0 gives 32 px, and 0.3 dp at density
        // 1.0 gives 0.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                AndroidUtil.getResources().getDisplayMetrics()));
    }
}
