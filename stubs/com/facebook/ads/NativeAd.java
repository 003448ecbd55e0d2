// Stand-in for Facebook Audience Network's NativeAd: never fills (no ad service here).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Each loadAd reports NETWORK_ERROR to the listener's onError later on the main thread, as an app
 * offline would hear it; the ad is never loaded, so it has no content to show.
 */
public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        ALL
    }

    /** An ad image; none exists here as no ad loads. */
    public static final class Image {
        private Image() {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable failure = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onError(NativeAd.this, AdError.NETWORK_ERROR);
            }
        }
    };
    private final String placementId;
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        handler.removeCallbacks(failure);
        handler.post(failure);
    }

    public void loadAd(MediaCacheFlag flag) {
        loadAd();
    }

    public boolean isAdLoaded() {
        return false;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /** Shows nothing: there is never an image. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    /** Nothing to register for clicks: the ad never loads. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    /** The ad is done with: a pending answer is dropped and the listener is let go. */
    public void destroy() {
        handler.removeCallbacks(failure);
        adListener = null;
    }
}
