// Stand-in for the AdMob SDK's ad views (shared part): an empty view whose ads never fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that stays empty: each loadAd reports ERROR_CODE_NETWORK_ERROR to the listener later on
 * the main thread, as an app offline would hear it.
 */
public abstract class BaseAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable failure = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        }
    };
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.removeCallbacks(failure);
        handler.post(failure);
    }

    public void resume() {
    }

    public void destroy() {
        handler.removeCallbacks(failure);
        adListener = null;
    }
}
