/*
 * Static helpers that read a Context's display metrics to give screen size and to convert pixels
 * to dp.
 */
package com.zenriria.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸换算。
 */
public final class UIUtils {
    private UIUtils() {
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Gives width in dp as pixels divided by density; for example, 1080 px at density 3.0
        // gives 360.
        return metrics.widthPixels / metrics.density;
    }

    public static int getScreenWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        // Returns pixels, like getScreenWidthInPx.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative values to the nearest whole number.
        // For example, 100 px at density 3.0 is 33.33, which becomes 33; 101 px is 33.67, which
        // becomes 34.
        return (int) (pxValue / scale + 0.5f);
    }
}
