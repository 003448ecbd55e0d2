/*
 * Converts dp to pixels and reads the screen size in pixels from the display metrics of the
 * context's resources.
 */
package com.lordavia.watermark.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    public static int dpToPx(Context context, float dp) {
        // The product is rounded to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Width and height in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
