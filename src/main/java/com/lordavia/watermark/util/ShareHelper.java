/*
 * Starts a share through Facebook, Twitter or Google+ for item ids 3, 4 and 5, and records each
 * attempt as an analytics event. share first stores the text and URL in public static fields, so
 * those fields hold the latest request. Facebook and Google+ open in-app activities. Twitter tries
 * the installed app, then an in-app web activity, then a browser.
 */
package com.lordavia.watermark.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lordavia.watermark.R;
import com.lordavia.watermark.analytics.AnalyticsTracker;
import com.lordavia.watermark.analytics.google.GoogleAnalyticsTracker;
import com.lordavia.watermark.component.FacebookShareActivity;
import com.lordavia.watermark.component.GooglePlusShareActivity;
import com.lordavia.watermark.component.TwitterShareActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ShareHelper {
    /**
     * 分享的网址
     */
    public static String shareUrl;
    /**
     * Holds the last text passed to share; when null, buildShareText skips its opening part.
     */
    public static String shareText;

    /**
     * 生成分享的文字
     *
     * @param isFacebook true: 附加分享内容和应用地址, false: 只生成开头的文字
     * @return 返回生成的文字
     */
    public static String buildShareText(Context context, boolean isFacebook) {
        // With shareText "Hi" and isFacebook true, the result is share_start, "Hi", a newline,
        // share_content, a newline, the app URL and a final newline.
        StringBuffer buffer = new StringBuffer();
        if (shareText != null) {
            buffer.append(context.getString(R.string.share_start));
            buffer.append(shareText).append("\n");
        }
        if (isFacebook) {
            buffer.append(context.getString(R.string.share_content)).append("\n" + FileNameUtils.getAppUrl(context)).append("\n");

        }
        return buffer.toString();
    }

    /**
     * 编码要发送的字符串
     */
    public static String urlEncode(String data) {
        try {
            // UTF-8 is a required charset on every Java platform, so this catch never runs; spaces
            // are encoded as +.
            return URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("URLEncoder.encode() failed for " + data);
        }
    }

    private static void shareViaFacebook(Context context) {
        context.startActivity(new Intent(context, FacebookShareActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        trackShare("通过Facebook分享", context);
    }

    public static void share(Context context, int itemId, String text, String url) {
        shareText = text;
        shareUrl = url;
        // Other ids still overwrite the static text and URL but start nothing.
        switch (itemId) {
            case 3:
                shareViaFacebook(context);
                break;
            case 4:
                shareViaTwitter(context);
                break;
            case 5:
                shareViaGooglePlus(context);
                break;
            default:
                break;
        }
    }

    /**
     * 跟踪哪种方式被分享了
     *
     * @param type
     * @param context
     */
    private static void trackShare(String type, Context context) {
        // Makes a fresh tracker for each share, separate from the getInstance singleton; category
        // and action are the same string, and the channel goes in the label.
        AnalyticsTracker tracker = new GoogleAnalyticsTracker(context);
        tracker.trackEvent("分享", "分享", type);
    }

    private static void shareViaGooglePlus(Context context) {
        context.startActivity(new Intent(context, GooglePlusShareActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        trackShare("通过google+分享", context);
    }

    private static void shareViaTwitter(Context context) {
        // This local variable shadows the static field; it starts as the full text with
        // share_content and the app URL.
        String shareText = buildShareText(context, true);

        boolean hasTwitter = false;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            PackageManager pm = context.getPackageManager();
            // Lists apps that accept plain-text ACTION_SEND and looks for the Twitter app by
            // lowercased package name.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resInfo : resolveInfos) {
                String activityName = resInfo.activityInfo.name;
                String packageName = resInfo.activityInfo.packageName;

                if (packageName.toLowerCase().equals("com.twitter.android")) {
                    // Pins the intent to that exact activity, so the text goes straight to it with
                    // no chooser.
                    intent.setClassName(packageName, activityName);
                    hasTwitter = true;
                    break;
                }
            }

            if (hasTwitter) {
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                context.startActivity(intent);
            } else {
                // The web path rebuilds the text without the app URL and passes the URL separately
                // as the url parameter.
                shareText = buildShareText(context, false);
                shareText += context.getString(R.string.share_content);
                String twitterUrl = String.format("https://twitter.com/intent/tweet?url=%s&text=%s",
                        FileNameUtils.getAppUrl(context), shareText);
                Intent shareIntent = new Intent(context, TwitterShareActivity.class);
                shareIntent.putExtra("SHARE_URL", twitterUrl);
                context.startActivity(shareIntent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // If the in-app activity failed to start, shareText already holds the shorter text
            // built above; if the Twitter app failed, it holds the full text.
            String twitterUrl = String.format("https://twitter.com/intent/tweet?text=%s", urlEncode(shareText));
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl)));
        }
        // Reached whenever the try succeeds or the browser fallback starts.
        trackShare("通过Twitter分享", context);
    }

}
