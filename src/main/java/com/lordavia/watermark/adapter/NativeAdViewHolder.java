/*
 * Holder for native ad rows that exposes the ad_container layout as adContainer for ad binding.
 */
package com.lordavia.watermark.adapter;

import android.view.View;
import android.widget.LinearLayout;

import com.lordavia.watermark.R;

/**
 * Native Ad
 */
public class NativeAdViewHolder extends BaseViewHolder {
    public LinearLayout adContainer;

    public NativeAdViewHolder(View itemView) {
        super(itemView);

        adContainer = findView(R.id.ad_container);
    }
}
