/*
 * Requests an AdMob interstitial ad and shows it as soon as it finishes loading. The constructor
 * builds the ad, its listener and one reusable request. requestAd starts a load only while ads are
 * enabled and no load is in flight, and the listener's onAdLoaded callback calls show. Each
 * instance handles one ad object, and AdManager creates a new instance on each preload.
 */
package com.lordavia.watermark.ad;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.util.Logger;

/**
 * InterstitialAd 有关的辅助类
 */

class InterstitialHelper {

    private boolean requested = false;
    private FragmentActivity activity;

    private AdRequest adRequest;
    private InterstitialAd interstitialAd;

    InterstitialHelper(FragmentActivity activity) {
        this.activity = activity;
        setupAd();
    }

    /**
     * 进行对插页广告的设置
     */
    private void setupAd() {
        Logger.log("InterstitialHelper", "init");
        interstitialAd = new InterstitialAd(activity);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad is displayed as soon as it loads, so requesting it also shows it; nothing
                // else calls show.
                showIfLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });

        interstitialAd.setAdUnitId(ConfigManager.getInterstitialUnitId());
        adRequest = new AdRequest.Builder().build();
    }

    /**
     * 预加载插页广告
     */
    private void loadAd() {
        Logger.log("InterstitialHelper", "loadAd");
        interstitialAd.loadAd(adRequest);
    }

    /**
     * 当广告加载成功时，尝试显示
     */
    private void showIfLoaded() {
        Logger.log("InterstitialHelper", "notifyAdLoaded");
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * 检查广告条件，如果满足条件，则发请求进行广告的加载
     */
    public void requestAd(boolean requestNow) {
        // The isLoading check keeps a second request from overlapping one already in progress.
        if (ConfigManager.isShowAd() && !interstitialAd.isLoading()) {
            loadAd();
        }
    }
}
