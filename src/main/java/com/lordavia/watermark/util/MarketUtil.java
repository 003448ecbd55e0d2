/*
 * Opens a store listing for a package. It prefers the Play Store app, then any app that handles
 * the link, then the Play Store website in a browser.
 */
package com.lordavia.watermark.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class MarketUtil {
    public static void openAppInMarket(Context context, String packageName) {
        String prefix = "market://details?id=";

        openMarketLink(context, prefix, packageName);
    }

    public static void openMarketLink(Context context, String prefix, String packageName) {
        String marketUrl = prefix + packageName;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketUrl));

        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

        boolean foundApplicationMarket = false;

        // When the Play Store app is among the handlers, the intent is pinned to it so no chooser
        // appears.
        for (ResolveInfo info : infos) {
			if (info.activityInfo.packageName.equals("com.android.vending")) {
				intent.setPackage("com.android.vending");
                context.startActivity(intent);

				foundApplicationMarket = true;
				break;
			}
		}

        if (!foundApplicationMarket) {
            try {
                // Without the Play Store app, any other handler of the link may receive the
                // intent.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // The literal always starts with "google", so the web fallback always runs when no
                // handler exists.
                if ("google_play_free".startsWith("google")) {
                    // A prefix containing "search" opens the web publisher search for packageName;
                    // any other prefix opens the details page.
                    if (prefix.contains("search")) {
                        marketUrl = "https://play.google.com/store/search?q=pub:" + packageName;
                    }
                    else {
                        marketUrl = "https://play.google.com/store/apps/details?id=" + packageName;
                    }
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                    context.startActivity(webIntent);
                }
            }

        }
    }
}
