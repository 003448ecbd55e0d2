package com.lordavia.watermark;

import android.app.Application;

import com.lordavia.watermark.config.ConfigManager;

/**
 * Sets up the configuration and remembers whether the user left for another app.
 */
public class WatermarkApplication extends Application {
    private boolean backgrounded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigManager.init(this);
    }

    public void setBackgrounded() {
        backgrounded = true;
    }

    public boolean wasBackgrounded() {
        return backgrounded;
    }

    public void clearBackgrounded() {
        backgrounded = false;
    }
}
