// Stand-in for Google Analytics' Tracker: keeps the screen name and the last hit, sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String appInstallerId;
    private String appName;
    private String screenName;
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setAppInstallerId(String appInstallerId) {
        this.appInstallerId = appInstallerId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Keeps the hit, with the current screen name, in memory; no analytics service is reachable. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("screen", screenName);
        }
        lastHit = hit;
    }
}
