/*
 * Contract for reporting screen views and category, action and label events to an analytics
 * backend.
 */
package com.lordavia.watermark.analytics;

public interface AnalyticsTracker {
    public void trackScreen(String screenTitle);
    public void trackEvent(String category, String action, String label);
}
