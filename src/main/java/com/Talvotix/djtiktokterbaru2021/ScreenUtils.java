/*
 * Reads the screen width and the grid's column mode from the current resources.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.content.Context;

/**
 * Screen measurements for the grid layout.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        // This comes from the current display metrics, so it follows the current configuration.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Whether the grid picks its column count from its width (see ColumnGridLayoutManager).
     */
    public static boolean usesAdaptiveColumns(Context context) {
        // This is a resource value, so it can differ between resource configurations.
        return context.getResources().getBoolean(R.bool.uses_adaptive_columns);
    }
}
