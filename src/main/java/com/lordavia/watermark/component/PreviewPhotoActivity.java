/*
 * Shows the finished photo named by the "data" extra in a PreviewFragment inside the container. It
 * also starts a banner ad when the layout holds a banner_ad view. The layout is shared with the
 * main screen.
 */
package com.lordavia.watermark.component;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.ad.AdManager;
import com.lordavia.watermark.ad.BannerView;
import com.lordavia.watermark.config.ConfigManager;
import android.support.v4.app.Fragment;
import com.lordavia.watermark.component.edit.PreviewFragment;

public class PreviewPhotoActivity extends FragmentBaseActivity {
    private View contentView;
    private final Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        // This reuses activity_main rather than a layout of its own.
        return R.layout.activity_main;
    }

    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            // These are the same flags as the other screens except HIDE_NAVIGATION. The layout
            // extends under the navigation bar, but the bar is not hidden.
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = findView(R.id.container);
        // This is a local BannerView looked up in this layout. When the layout has none, the ad
        // setup below is skipped.
        BannerView bannerView = findView(R.id.banner_ad);
        if (bannerView != null) {
            // The configured "admob" unit id wins. If it is empty, getBannerUnitId() is used.
            String bannerUnitId = ConfigManager.getAdUnitId("admob");
            bannerView.init(TextUtils.isEmpty(bannerUnitId)? ConfigManager.getBannerUnitId(): bannerUnitId);
            // The banner gets the same background color the editor uses for its banner.
            bannerView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.edit_photo_background, getTheme()));
            AdManager.getInstance().showBanner(bannerView);
        }
        // Only first creation adds the fragment; a restored state already holds
        // "EditPhotoFragment".
        if (savedInstanceState == null) {
            Fragment f = PreviewFragment.newInstance(getIntent().getStringExtra("data"));
            addFragment(R.id.container, f, "EditPhotoFragment", false, false);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
