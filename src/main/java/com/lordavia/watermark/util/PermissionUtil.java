/*
 * Reports whether the app holds a permission, choosing the check by device SDK and the app's
 * target SDK.
 */
package com.lordavia.watermark.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

public class PermissionUtil {
    /**
     * Check permission status
     * @param context The context
     * @param permission Permission name
     * @return Permission status
     */
    public static final boolean hasPermission(Context context, String permission) {
        // Stays true below Android M, where permissions are granted at install time.
        boolean ret = true;
        int appTargetSdk = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appTargetSdk = packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the target stays 0 and the pre-M check below is used.
            e.printStackTrace();
        }
        // On M and above, apps targeting pre-M use PermissionChecker, which also consults app ops,
        // so a permission revoked in settings reads as denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // targeting M in M device
            if (appTargetSdk >= Build.VERSION_CODES.M) {
                ret = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                // targeting pre-M in M device
                ret = PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return ret;
    }
}
