/*
 * Sends screen views and events to Google Analytics through a Tracker created on first use from
 * the analytics key in ConfigManager's configuration. Every public call goes through getTracker,
 * which builds the Tracker once and then reuses it. If the key is empty, no Tracker is made and
 * tracking calls are dropped without error. ConfigManager.init must have run before the first
 * tracking call, because getTracker reads ConfigManager.getInstance().
 */
package com.lordavia.watermark.analytics.google;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lordavia.watermark.analytics.AnalyticsTracker;
import com.lordavia.watermark.config.ConfigManager;

public class GoogleAnalyticsTracker implements AnalyticsTracker {
    private Context context;
    private Tracker tracker = null;
    /**
     * Filled only by getInstance; constructing with new gives an independent tracker with its own
     * lazily built Tracker.
     */
    static AnalyticsTracker instance;
    public GoogleAnalyticsTracker(Context context) {
        this.context = context;
    }

    private Tracker getTracker() {
        if (tracker == null) {
            String key = ConfigManager.getInstance().getConfiguration().getAnalyticsKey();
            // An empty key leaves tracker null, so the key lookup is repeated on each later call.
            if (!TextUtils.isEmpty(key)) {
                tracker = GoogleAnalytics.getInstance(context).newTracker(key);
                tracker.setAppInstallerId("google_play_free");
                tracker.setAppName("Free");
            }
        }
        return tracker;
    }
    public static final AnalyticsTracker getInstance(Context context) {
        // Not synchronized; the first caller's context is kept and contexts passed later are
        // ignored.
        if (instance == null) {
            instance = new GoogleAnalyticsTracker(context);
        }
        return instance;
    }

    @Override
    public void trackScreen(String screenTitle) {
        if (getTracker() != null) {
            getTracker().setScreenName(screenTitle);
            getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);
        // A null or empty label is left off the hit entirely.
        if (!TextUtils.isEmpty(label)) {
            eventBuilder.setLabel(label);
        }

        if (getTracker() != null) {
            getTracker().send(eventBuilder.build());
        }
    }

}
