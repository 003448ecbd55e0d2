/*
 * Wraps an AdMob AdView in a RelativeLayout, with the ad size taken from the bannerSize XML
 * attribute. init must run before loadAd, resume or destroy: it creates the AdView and the request
 * and adds the view as a child, and the other methods dereference adView. loadAd marks the banner
 * as loaded. resume uses that flag to choose between a first load and a resume of an already
 * loaded ad.
 */
package com.lordavia.watermark.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lordavia.watermark.R;
import com.lordavia.watermark.util.ScreenUtils;

public class BannerView extends RelativeLayout {

    private AdView adView;
    private AdRequest adRequest;
    private int adSizeType;
    private boolean adLoaded = false;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BannerView);
        // When the attribute is absent, the default 0 maps to AdSize.BANNER.
        adSizeType = ta.getInt(R.styleable.BannerView_bannerSize, 0);
        ta.recycle();

    }

    /**
     * Maps 0 to 5 onto six AdMob sizes in the order listed; any other value falls back to BANNER,
     * so for example 7 gives a standard banner.
     */
    private AdSize getAdMobSize() {
        AdSize adSize;
        switch (adSizeType) {
            case 0:
                adSize = AdSize.BANNER;
                break;
            case 1:
                adSize = AdSize.LARGE_BANNER;
                break;
            case 2:
                adSize = AdSize.MEDIUM_RECTANGLE;
                break;
            case 3:
                adSize = AdSize.FULL_BANNER;
                break;
            case 4:
                adSize = AdSize.LEADERBOARD;
                break;
            case 5:
                adSize = AdSize.SMART_BANNER;
                break;
            default:
                adSize = AdSize.BANNER;
        }
        return adSize;
    }

    public void loadAd() {
        adView.loadAd(adRequest);
        adLoaded = true;
    }

    public void init(String adUnitId) {
        adView = new AdView(getContext());
        adView.setAdSize(getAdMobSize());
        adView.setAdUnitId(adUnitId);
        adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });

        // The height comes from the ad_banner_height dimension, so the ad's height is fixed
        // whichever AdSize was chosen.
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(ScreenUtils.dpToPx(getContext(), 2.13129640e9f), getContext().getResources().getDimensionPixelOffset(R.dimen.ad_banner_height));
        adView.setLayoutParams(layoutParams);
        addView(adView);
    }

    public void destroy() {
        adView.destroy();
    }

    /**
     * If loadAd was never called, this sends the first request instead. adLoaded stays false here,
     * so each resume before loadAd sends another request.
     */
    public void resume() {
        if (!adLoaded){
            adView.loadAd(adRequest);
        }else{
            adView.resume();
        }
    }
}
