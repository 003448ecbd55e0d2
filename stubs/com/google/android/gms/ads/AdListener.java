// Stand-in for the AdMob SDK's AdListener: hears ad events; here only the failure ever comes.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
