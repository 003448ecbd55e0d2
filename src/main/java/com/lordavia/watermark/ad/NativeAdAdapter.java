/*
 * Base for RecyclerView adapters whose list mixes normal items with native express ads. Items
 * flagged as native ads get view type 1, and subclasses bind them with bindNativeAd. Each ad view
 * is created and loaded once per item key and kept in adViews. Scrolling back to an item reuses
 * its loaded ad instead of requesting a new one.
 */
package com.lordavia.watermark.ad;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lordavia.watermark.adapter.BaseRecyclerAdapter;
import com.lordavia.watermark.adapter.BaseViewHolder;
import com.lordavia.watermark.adapter.NativeAdViewHolder;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.provider.ListItem;

import java.util.HashMap;

/**
 * 带原生广告的适配器基类
 */

public abstract class NativeAdAdapter extends BaseRecyclerAdapter {
    protected Context context;

    /**
     * Keyed by ListItem.getKey. Entries are never removed here, so every distinct key keeps its
     * view for the adapter's lifetime.
     */
    protected HashMap<String, NativeExpressAdView> adViews = new HashMap<>();


    public NativeAdAdapter(Context context) {
        this.context = context;

    }

    public void setItemClickListener(int itemPosition, OnItemClickListener listener) {

    }

    @Override
    public int getViewType(int position) {
        ListItem item = getItem(position);
        // 1 marks an ad row and 0 a regular row. Subclasses must create a NativeAdViewHolder for
        // type 1, since bindNativeAd casts the holder to that type.
        return item.isNativeAd()?1:0;
    }

    /**
     * 广告的绑定
     */
    protected void bindNativeAd(BaseViewHolder holder, ListItem item) {
        NativeAdViewHolder adViewHolder = (NativeAdViewHolder) holder;


        String key = item.getKey();
        NativeExpressAdView adView = null;
        if (adViews.containsKey(key)) {
            adView = adViews.get(key);
        }

        if (adView == null) {
            adView = new NativeExpressAdView(context);
            adView.setAdUnitId(ConfigManager.getNativeUnitId());

            // The size is 360 by 100 in dp, as AdSize takes it.
            adView.setAdSize(new AdSize(360, 100));
            adView.loadAd(new AdRequest.Builder().build());
        }
        // Putting an existing view back is harmless; this call is what stores newly created views.
        adViews.put(key,adView);
        // A recycled holder may still show another item's ad, and this item's view may still sit
        // in another holder's container: the view moves here and replaces what was shown.
        if (adView.getParent() != adViewHolder.adContainer) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adViewHolder.adContainer.removeAllViews();
            adViewHolder.adContainer.addView(adView);
        }

    }

    public interface OnItemClickListener {

    }
}
