/*
 * Screen of extra offers. Four buttons share one click handler that switches on the view id: one
 * opens a web page, one opens a store page for a fixed package, one opens a store search by
 * publisher, and one starts the rating flow. When ads are enabled in ConfigManager, a Google
 * Mobile Ads native express view is created, loaded and appended to the ad container.
 */
package com.lordavia.watermark.component.edit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lordavia.watermark.R;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.util.MarketUtil;
import com.lordavia.watermark.util.RateHelper;

/**
 * 更多，关于
 */

public class GetMoreFragment extends BaseFragment implements View.OnClickListener {
    public GetMoreFragment() {

    }


    /**
     * Create new instance of GetMoreFragment
     * @return a new instance of GetMoreFragment
     */
    public static final Fragment newInstance() {
        return new GetMoreFragment();
    }

    /** {@inheritDoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_get_more;
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    protected void setupViews(Bundle savedInstanceState) {
        getActionBarCompat().setTitle(R.string.get_more);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        findView(R.id.btn_request_coupon).setOnClickListener(this);
        findView(R.id.btn_download_directly).setOnClickListener(this);
        findView(R.id.btn_get_more_app).setOnClickListener(this);
        findView(R.id.btn_rate).setOnClickListener(this);

        if(ConfigManager.isShowAd()) {
            NativeExpressAdView adView = new NativeExpressAdView(getContext());
            adView.setAdUnitId(ConfigManager.getNativeUnitId());
            // AdSize takes density-independent pixels, here 360 by 100. The view is added to the
            // container right after loadAd is started.
            adView.setAdSize(new AdSize(360, 100));
            adView.loadAd(new AdRequest.Builder().build());
            ((LinearLayout) findView(R.id.ad_container)).addView(adView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_request_coupon) {
            // Opened with ACTION_VIEW, which leaves the choice of app to the system.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://coupon.example/"));
            startActivity(intent);
        } else if (v.getId() == R.id.btn_download_directly) {
            MarketUtil.openAppInMarket(getContext(), "com.lordavia.photo.watermark.pro");
        } else if (v.getId() == R.id.btn_get_more_app) {
            // The query prefix and the publisher name are passed to MarketUtil as separate
            // arguments.
            MarketUtil.openMarketLink(getContext(), "market://search?q=pub:", "Sample Studio");
        } else if(v.getId() == R.id.btn_rate) {
            RateHelper.rateApp(getContext());
        }
    }
}
