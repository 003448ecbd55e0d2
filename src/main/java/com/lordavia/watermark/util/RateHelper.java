/*
 * Decides when to ask the user to rate the app, keeping a launch counter and a rated flag in the
 * private "rate" SharedPreferences file. Callers raise the counter with incrementStartUpTimes and
 * call showRateDialogIfNeeded. The dialog appears once three launches are counted and the app is
 * not yet marked rated. Rating opens the store listing and sets the flag, which stops later
 * prompts.
 */
package com.lordavia.watermark.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.component.edit.BottomExitAdDialogFragment;

import java.lang.ref.WeakReference;

public class RateHelper {
    public static void rateApp(Context context) {
        MarketUtil.openAppInMarket(context, context.getPackageName());
        // Marked rated as soon as the store is opened, whether or not a review is left.
        setCommented(context, true);
    }

    private static void setStartUpTimes(Context context, int times) {
        getPrefs(context).edit().putInt("start_up_times", times).apply();
    }

    private static void setCommented(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("is_commented", value).apply();
    }

    public static void showExitDialog(FragmentActivity context) {
        BottomExitAdDialogFragment dialogFragment = new BottomExitAdDialogFragment();
        dialogFragment.show(context.getSupportFragmentManager(), "BottomExitDialogFragment");
    }

    /**
     * Static guard against stacked dialogs; it is set after show and cleared on dismiss.
     */
    private static boolean isDialogShowing = false;
    public static void showRateDialogIfNeeded(WeakReference<Context> contextRef) {
        Context context = contextRef.get();
        // Returns without showing anything once the referenced context has been garbage-collected.
        if (context == null)
            return;
        if (!isDialogShowing && shouldShowRateDialog(context)) {
            showRateDialog(context);
        }
    }

    /**
     * The premium purchase state, as the app store reports it.
     */
    public static boolean isPremium(Context context) {
        // The context argument is not used.
        return com.lordavia.watermark.billing.PurchaseManager.getInstance().isAdRemoved();
    }

    public static boolean isCommented(Context context) {
        // The literal starts with that prefix, so this early return never happens and the stored
        // flag decides.
        if (!"google_play_free".startsWith("google_play"))
            return true;
        return getPrefs(context).getBoolean("is_commented", false);
    }

    public static int getStartUpTimes(Context context) {
        return getPrefs(context).getInt("start_up_times", 0);
    }

    public static void incrementStartUpTimes(Context context) {
        int value = getStartUpTimes(context);
        // Capped at the threshold of 3: 0, 1, 2, 3, and then it stays at 3.
        if (value < 3) {
            value++;
            setStartUpTimes(context, value);
        }
    }

    public static boolean shouldShowRateDialog(Context context) {
        // Declining does not set the rated flag, so the dialog can appear again on any later
        // check.
        return !isCommented(context) && getStartUpTimes(context) >= 3;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("rate", Context.MODE_PRIVATE);
    }

    private static void showRateDialog(final Context context) {

        View customView = LayoutInflater.from(context).inflate(R.layout.layout_comment_dialog, null);

        new AlertDialog.Builder(context).setView(customView).setPositiveButton(R.string.goto_now,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rateApp(context);
            }
        }).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Both buttons dismiss the dialog, so the guard is cleared either way.
                isDialogShowing = false;
            }
        }).show();
        isDialogShowing = true;
    }
}
