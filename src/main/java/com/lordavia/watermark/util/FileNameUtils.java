package com.lordavia.watermark.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File names for photos and signatures, and small text helpers.
 */
public class FileNameUtils {
    private static String lastStamp = "";
    private static int sequence = 0;

    /**
     * The one name maker: an optional "IMG_" prefix, a time stamp to the millisecond and the
     * extension (with its dot). A second name within the same millisecond gets a "_n" suffix, so
     * names given by this process never repeat.
     */
    public static synchronized String createFileName(boolean withPrefix, String extension) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        if (stamp.equals(lastStamp)) {
            sequence++;
        } else {
            lastStamp = stamp;
            sequence = 0;
        }
        StringBuilder name = new StringBuilder();
        if (withPrefix) {
            name.append("IMG_");
        }
        name.append(stamp);
        if (sequence > 0) {
            name.append('_').append(sequence);
        }
        if (extension != null) {
            name.append(extension);
        }
        return name.toString();
    }

    /**
     * The app's store page on the web.
     */
    public static String getAppUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * The count shown under an album; empty when there is none.
     */
    public static String formatCount(long count) {
        return count > 0 ? String.valueOf(count) : "";
    }
}
