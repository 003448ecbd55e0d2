/*
 * Holds the remote settings for ads, sharing and analytics as plain fields read through getters. A
 * parsed instance is applied through copy, so code that keeps a reference to this object reads the
 * new settings without swapping it. Besides copy, only listNativeAdInterval and additionalAdUnits
 * can be changed, one at a time.
 */
package com.lordavia.watermark.config;

import java.util.List;

/**
 * The app's remote settings; Gson maps the config JSON onto these fields. The defaults keep ads
 * and analytics off.
 */
public class Configuration {
    /**
     * Because the class keeps its no-argument constructor, Gson runs these initializers, so a key
     * missing from the JSON leaves these flags off and both counts at 0 rather than unset.
     */
    private boolean showAd = false;
    private boolean showBanner = false;
    private int showInterstitialFrequency = 0;
    private int listNativeAdInterval = 0;
    private String adAppId;
    private String bannerUnitId;
    private String interstitialUnitId;
    private String nativeUnitId;
    private String appShareIconUrl;
    private String analyticsKey;
    private List<AdUnit> additionalAdUnits;

    /** Takes over every value of other. */
    public void copy(Configuration other) {
        showAd = other.showAd;
        showBanner = other.showBanner;
        showInterstitialFrequency = other.showInterstitialFrequency;
        listNativeAdInterval = other.listNativeAdInterval;
        adAppId = other.adAppId;
        bannerUnitId = other.bannerUnitId;
        interstitialUnitId = other.interstitialUnitId;
        nativeUnitId = other.nativeUnitId;
        appShareIconUrl = other.appShareIconUrl;
        analyticsKey = other.analyticsKey;
        // The list itself is not duplicated: both objects now share it, so changing its elements
        // through one shows in the other.
        additionalAdUnits = other.additionalAdUnits;
    }

    public boolean isShowAd() {
        return showAd;
    }

    public boolean isShowBanner() {
        return showBanner;
    }

    public int getShowInterstitialFrequency() {
        return showInterstitialFrequency;
    }

    public int getListNativeAdInterval() {
        return listNativeAdInterval;
    }

    public void setListNativeAdInterval(int listNativeAdInterval) {
        this.listNativeAdInterval = listNativeAdInterval;
    }

    public String getAdAppId() {
        return adAppId;
    }

    public String getBannerUnitId() {
        return bannerUnitId;
    }

    public String getInterstitialUnitId() {
        return interstitialUnitId;
    }

    public String getNativeUnitId() {
        return nativeUnitId;
    }

    public String getAppShareIconUrl() {
        return appShareIconUrl;
    }

    public String getAnalyticsKey() {
        return analyticsKey;
    }

    public List<AdUnit> getAdditionalAdUnits() {
        return additionalAdUnits;
    }

    public void setAdditionalAdUnits(List<AdUnit> additionalAdUnits) {
        this.additionalAdUnits = additionalAdUnits;
    }
}
