package com.lordavia.watermark.provider;

/**
 * A row of a list that may hold native ads: its key, and whether the row is an ad.
 */
public class ListItem {
    private String key;
    private boolean nativeAd;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(boolean nativeAd) {
        this.nativeAd = nativeAd;
    }
}
