package com.lordavia.watermark.util;

import android.content.Context;

import java.io.File;

public class FileUtils {
    /**
     * A folder of that name under the app's private files folder, created when missing.
     */
    public static File getStorageDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
