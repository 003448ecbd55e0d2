/*
 * Decides whether banner and interstitial ads appear, from the ad flags and the interstitial
 * frequency held by ConfigManager. One shared instance keeps a counter across calls:
 * preloadInterstitial resets it to zero and starts an interstitial request. Each
 * shouldShowInterstitial call then increments it and compares it to the frequency. showBanner
 * shows or hides a banner view and expects that view's init to have run first.
 */
package com.lordavia.watermark.ad;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lordavia.watermark.config.ConfigManager;

public class AdManager {
    private static AdManager instance;

    /**
     * Only preloadInterstitial resets this. Once it reaches the frequency, every later
     * shouldShowInterstitial call returns true until the next reset.
     */
    private int interstitialCounter = 0;// 该值增加到一定值时显示


    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    private boolean canShowBanner() {
        return ConfigManager.isShowAd() && ConfigManager.isShowBanner();
    }

    public void preloadInterstitial(FragmentActivity activity) {
        if (ConfigManager.getInstance().getConfiguration().getShowInterstitialFrequency() > 0 && ConfigManager.isShowAd()) {
            interstitialCounter = 0;
            InterstitialHelper interstitialHelper = new InterstitialHelper(activity);
            interstitialHelper.requestAd(true);
        }
    }

    public void showBanner(BannerView bannerView) {
        if (canShowBanner()) {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.loadAd();
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    public void resumeBanner(BannerView bannerView) {
        if (bannerView != null) {
            bannerView.resume();
        }
    }


    /**
     * Example with frequency 3: after a preload, the first two calls return false and the third
     * returns true. A frequency of 0 or less, or ads switched off, returns false without counting.
     */
    public boolean shouldShowInterstitial(FragmentActivity activity) {
        int showInterstitialFrequency = ConfigManager.getInstance().getConfiguration().getShowInterstitialFrequency();
        if (showInterstitialFrequency > 0 && ConfigManager.isShowAd()) {
            interstitialCounter++;
            return interstitialCounter >= showInterstitialFrequency;
        }
        return false;
    }

}
