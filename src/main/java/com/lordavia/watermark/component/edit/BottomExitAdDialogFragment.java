/*
 * Fills the exit dialog's ad container with a native ad from the Facebook Audience Network
 * library. The base dialog calls loadAds only when the user has already rated the app. loadAds
 * looks up the configured ad unit and starts loading, and onAdLoaded renders the ad once it
 * arrives. onDestroy releases the ad.
 */
package com.lordavia.watermark.component.edit;

import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.lordavia.watermark.R;
import com.lordavia.watermark.config.AdUnit;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.util.Logger;

/**
 * 带原生广告的底部退出对话框
 */

public class BottomExitAdDialogFragment extends BottomExitDialogFragment implements AdListener{

    private NativeAd nativeAd;
    private NativeAdViewAttributes adAttributes = new NativeAdViewAttributes();

    @Override
    protected void loadAds(ViewGroup container) {
        // If no ad unit is configured, no ad is requested and the container stays empty.
        AdUnit adUnit = ConfigManager.findAdUnit("facebook_exit");
        if(adUnit != null) {
            nativeAd = new NativeAd(getContext(), adUnit.getPlacementId());
            nativeAd.setAdListener(this);
            nativeAd.loadAd();
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        Logger.logError("BottomExitDialogFragment", "facebook native ad : " + error.getErrorMessage());
    }
    @Override
    public void onAdLoaded(Ad ad) {
        // Renders only for this fragment's own ad and only while the fragment is still added,
        // because the callback can arrive after the dialog is gone.
        if(nativeAd != null && nativeAd == ad && isAdded()) {
            renderNativeAd();
        }

    }

    private void renderNativeAd() {
        if(nativeAd == null || !nativeAd.isAdLoaded()) {
            return;
        }
        // Cleared first so that a repeated render replaces the previous ad view instead of
        // stacking a second one.
        adContainer.removeAllViews();

        // Title and description share one opaque dark slate color.
        int titleColor = Color.argb(255, 78, 86, 101);
        int descriptionColor = Color.argb(255, 78, 86, 101);

        adAttributes.setBackgroundColor(Color.TRANSPARENT);
        adAttributes.setTitleTextColor(titleColor);
        adAttributes.setDescriptionTextColor(descriptionColor);
        adAttributes.setButtonBorderColor(Color.TRANSPARENT);
        adAttributes.setButtonTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, getContext().getTheme()));
        adAttributes.setButtonColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getContext().getTheme()));

        // Uses the library's fixed 120-height template styled by adAttributes, and inserts it at
        // the top of the container.
        View adView = NativeAdView.render(getContext(), nativeAd, NativeAdView.Type.HEIGHT_120, adAttributes);
        adContainer.addView(adView, 0);
    }
    @Override
    public void onDestroy() {
        // Releases the ad's resources. nativeAd stays null when no ad unit was found.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
