/*
 * Answers premium questions from InAppBillingStore's record of the "premium" item, and derives ad
 * and button visibility from it. Showing ads additionally requires ConfigManager.isShowAd. One
 * lazily created instance serves all callers. launchPurchase starts the store's purchase flow and
 * only logs the outcome.
 */
package com.lordavia.watermark.billing;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.android.vending.billing.InAppBillingStore;
import com.lordavia.watermark.ad.AdManager;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.util.Logger;

/**
 * The premium purchase (no ads, no logo, every sticker), as the app store reports it.
 */
public class PurchaseManager {
    public static final String SKU_PREMIUM = "premium";
    private static PurchaseManager instance;

    private PurchaseManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    /** True once the premium item is bought. */
    public boolean isAdRemoved() {
        return InAppBillingStore.isPurchased(SKU_PREMIUM);
    }

    public boolean isMoreVisible() {
        return true;
    }

    /** The premium button shows until the purchase is made. */
    public boolean isShareVisible() {
        return !isAdRemoved();
    }

    public boolean isAdVisible() {
        return !isAdRemoved() && ConfigManager.isShowAd();
    }

    public void showAd(FragmentActivity activity) {
        // Once premium is bought, no interstitial is preloaded.
        if (!isAdRemoved()) {
            AdManager.getInstance().preloadInterstitial(activity);
        }
    }

    public void launchPurchase(Activity activity) {
        InAppBillingStore.launchPurchaseFlow(activity, SKU_PREMIUM, new InAppBillingStore.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                Logger.log("PurchaseManager", sku + (purchased ? " purchased" : " not purchased"));
            }
        });
    }
}
