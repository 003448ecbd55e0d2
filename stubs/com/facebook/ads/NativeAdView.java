// Stand-in for Facebook Audience Network's NativeAdView: renders an empty box, as no ad fills here.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView {

    public enum Type {
        HEIGHT_120
    }

    private NativeAdView() {
    }

    /** An empty view in the attributes' background colour; the ad has no content to show. */
    public static View render(Context context, NativeAd nativeAd, Type type, NativeAdViewAttributes attributes) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(attributes.backgroundColor);
        return view;
    }
}
