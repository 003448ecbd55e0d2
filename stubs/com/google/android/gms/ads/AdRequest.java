// Stand-in for the AdMob SDK's AdRequest: an empty request, as no ad service is reachable here.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The error code every load reports: the ad service could not be reached. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
