/*
 * Shows short toast messages, either from a string resource with a chosen duration or from text
 * with the short duration.
 */
package com.lordavia.watermark.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages as toasts.
 */
public class MessageUtils {
    public static void showMessage(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
