package com.lordavia.watermark.util;

/**
 * Logging is disabled; all methods are no-ops.
 */
public final class Logger {
    /**
     * Goes through log with tag "AppLog", so it is discarded like the rest.
     */
    public static void logInfo(String message) {
        log("AppLog", message);
    }

    public static void log(String tag, String message) {
    }
    public static void logError(String tag, String message) {
    }
}
