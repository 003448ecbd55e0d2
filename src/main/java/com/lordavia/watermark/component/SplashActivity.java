/*
 * Splash screen that tries to load a Facebook native ad and then opens MainActivity. It leaves on
 * whichever comes first: a load error, 5000 ms without the ad loading, an ad click, the skip
 * counter timing out, or a tap on the counter after it has timed out. When no "facebook" ad unit
 * is configured, it just posts a 2000 ms delayed move instead. The finished flag lets
 * navigateToMain launch MainActivity once, and Back is swallowed for the whole screen.
 */
package com.lordavia.watermark.component;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.lordavia.watermark.R;
import com.lordavia.watermark.config.AdUnit;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.util.Logger;
import com.lordavia.watermark.widget.SkipCounterView;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements  AdListener {
    /**
     * Stays null when no "facebook" ad unit exists. Every use outside the load path is guarded
     * against that.
     */
    private NativeAd nativeAd;
    private LinearLayout adContainer;
    /**
     * Bound to the main looper, so the timeout and skip runnables run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SkipCounterView skipCounter;
    private ProgressBar progressBar;
    /**
     * Example: the ad is still loading when 5000 ms pass, so this runs and navigates. If
     * onAdLoaded came first, it has already removed this callback.
     */
    private Runnable adTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (nativeAd != null && !nativeAd.isAdLoaded()) {
                cancelNavigation();
                navigateToMain(); // ad not loaded in time: go to the main screen
            }
        }
    };
    /**
     * Set by the first navigateToMain call. Later triggers such as a click, the timeout or the
     * counter then do nothing, so MainActivity is started once.
     */
    private boolean finished = false;
    private Runnable skipRunnable = new Runnable() {
        @Override
        public void run() {
            navigateToMain();
        }
    };
    /**
     * Set in onDestroy. The counter's timeout listener checks it because the counter is not
     * cancelled along with the handler callbacks.
     */
    private boolean destroyed = false;

    private void scheduleAdTimeout() {
        handler.postDelayed(adTimeoutRunnable, 5000);
    }

    private void scheduleNavigation(long delay) {
        // Removing first keeps at most one skipRunnable queued when this is called more than once.
        cancelNavigation();
        handler.postDelayed(skipRunnable, delay);
    }

    private void renderNativeAd() {
        if (nativeAd != null) {
            // Releases any earlier binding before the ad is attached to the freshly inflated
            // views.
            nativeAd.unregisterView();
        }
        // Add the Ad view into the ad container.
        LayoutInflater inflater = getLayoutInflater();
        // Inflate the Ad view.
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.layout_facebook_native_ad, adContainer, false);
        // The view is inflated with attachToRoot false and added here, so it is added to the
        // container only once.
        adContainer.addView(adView);

        ImageView adIconView = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle= adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia= adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext= adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody= adView.findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction= adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdBody.setText(nativeAd.getAdBody());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIconView);
        nativeAdMedia.setNativeAd(nativeAd);
        // The countdown pauses while the ad video plays and resumes on pause or completion, so the
        // splash does not time out in the middle of the video.
        nativeAdMedia.setListener(new MediaViewListener() {
            @Override
            public void onVolumeChange(MediaView mediaView, float volume) {

            }

            @Override
            public void onPause(MediaView mediaView) {
                skipCounter.resumeCountdown();
            }

            @Override
            public void onPlay(MediaView mediaView) {
                skipCounter.pauseCountdown();
            }

            @Override
            public void onComplete( MediaView mediaView) {
                // The countdown goes on once the video pauses or ends.
                skipCounter.resumeCountdown();
            }

            @Override
            public void onEnterFullscreen( MediaView mediaView) {

            }

            @Override
            public void onExitFullscreen( MediaView mediaView) {

            }

            @Override
            public void onFullscreenBackground( MediaView mediaView) {

            }

            @Override
            public void onFullscreenForeground( MediaView mediaView) {

            }
        });

        // Add adChoices icon
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView);

        // Register the ad views to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adIconView);
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdSocialContext);
        clickableViews.add(nativeAdCallToAction);
        clickableViews.add(nativeAdBody);
        clickableViews.add(nativeAdMedia);
        // Clicks on any listed view are handled by the ad and reported through onAdClicked, which
        // leaves the splash.
        nativeAd.registerViewForInteraction(adContainer, clickableViews);
    }
    private void navigateToMain() {
        if (!finished) {
            finished = true;
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            // Replaces the default activity transition with a fade between the splash and the main
            // screen.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    private void showSkipCounter() {
        skipCounter.setVisibility(View.VISIBLE);
        skipCounter.start();
    }

    private void cancelAdTimeout() {
        handler.removeCallbacks(adTimeoutRunnable);
    }

    private void cancelNavigation() {
        handler.removeCallbacks(skipRunnable);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed for both press and release, so the splash cannot be left with the Back
        // key.
        if (event.getKeyCode() ==KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onAdClicked(Ad ad) {
        navigateToMain();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The ad is rendered only when the loaded ad is the one this activity requested. The
        // timeout is cancelled either way, and the skip counter starts. The counter is never shown
        // on the no-ad-unit path.
        progressBar.setVisibility(View.GONE);
        if (nativeAd != null && nativeAd == ad) {
            renderNativeAd();
        }
        cancelAdTimeout();
        showSkipCounter();
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.progress1);
        progressBar.setVisibility(View.VISIBLE);
        // The accent tint is applied to the spinner only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar
                    .getIndeterminateDrawable()
                    .setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()),
                            PorterDuff.Mode.SRC_IN);
        }

        adContainer = findViewById(R.id.ad_container);
        skipCounter = findViewById(R.id.skipCounter1);
        skipCounter.setDuration(6000);
        skipCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the counter are ignored until it reports a timeout.
                if (skipCounter.isTimeOut()) {
                    navigateToMain();
                }
            }
        });
        skipCounter.setOnTimeOutListener(new SkipCounterView.OnTimeOutListener() {
            @Override
            public void onTimeOut() {
                if (!destroyed) {
                    navigateToMain();
                }
            }

            @Override
            public void onSkip() {

            }
        });
        // With no "facebook" unit, no ad is requested and MainActivity opens after 2000 ms.
        AdUnit adUnit = ConfigManager.findAdUnit("facebook");
        if (adUnit != null) {
            nativeAd = new NativeAd(this, adUnit.getPlacementId());
            nativeAd.setAdListener(this);
            // MediaCacheFlag.ALL asks the SDK to cache the ad's media along with the load.
            nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
            scheduleAdTimeout();
        } else {
            scheduleNavigation(2000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Nothing queued or loading may still open the main screen from this instance.
        cancelAdTimeout();
        cancelNavigation();
        if (nativeAd != null) {
            // Frees the ad's resources only when one was created.
            nativeAd.destroy();
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // A failed load hides the spinner, drops the pending timeout and leaves straight away,
        // without showing the skip counter.
        progressBar.setVisibility(View.GONE);
        Logger.logError("SplashActivity", "facebook native ad : " + error.getErrorMessage());
        cancelAdTimeout();
        navigateToMain();
    }

}
