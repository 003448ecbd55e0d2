// Stand-in for the app store's in-app billing service: purchases end unpaid; only a test's own call to setPurchased marks an item paid.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class InAppBillingStore {
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    private static final Set<String> purchased = new HashSet<>();

    private InAppBillingStore() {
    }

    public static synchronized boolean isPurchased(String sku) {
        return purchased.contains(sku);
    }

    /**
     * There is no store here to pay in, so the flow ends without a purchase: the listener hears,
     * later on the main thread, the item's unchanged state.
     */
    public static void launchPurchaseFlow(Activity activity, final String sku, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseFinished(sku, isPurchased(sku));
                }
            }
        });
    }

    /** For tests only: marks an item paid or unpaid. */
    public static synchronized void setPurchased(String sku, boolean paid) {
        if (paid) {
            purchased.add(sku);
        } else {
            purchased.remove(sku);
        }
    }
}
