/*
 * Unlocks stickers or removes the logo mark when setMarkSource is called, then shows an unlock
 * preview dialog on the next onResume. It also tracks leaving and returning. onStop marks the
 * application as backgrounded when another app's task is on top. onResume consumes that mark and
 * picks at random between a rate prompt and an interstitial preload, unless the app on top was a
 * camera app. foregroundPackage links the two: isOtherAppForeground writes it and
 * isForegroundCameraApp reads it.
 */
package com.lordavia.watermark.component;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.lordavia.watermark.WatermarkApplication;
import com.lordavia.watermark.ad.AdManager;
import com.lordavia.watermark.component.edit.EditFragment;
import com.lordavia.watermark.component.edit.ResourceUnlockedDialogFragment;
import com.lordavia.watermark.component.edit.StickerPickerFragment;
import com.lordavia.watermark.database.WatermarkDao;
import com.lordavia.watermark.provider.StickerGroup;
import com.lordavia.watermark.provider.StickerItem;
import com.lordavia.watermark.util.RateHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public abstract class MarkBaseActivity extends AppCompatActivity {
    /**
     * Packages that declare an image-capture activity, filled on first use; null means they have
     * not been queried yet.
     */
    private Set<String> cameraPackages = null;
    /**
     * Set when a sticker is unlocked and cleared in onResume, so the preview dialog waits until
     * the activity is resumed.
     */
    private boolean previewPending = false;
    private int markType;
    private String markSource;
    private String currentMarkId;
    /**
     * Package of the top task's activity as last seen by isOtherAppForeground; it stays null if
     * that lookup never succeeded.
     */
    private String foregroundPackage;

    /**
     * The package query runs once per activity instance. GET_RESOLVED_FILTER fills
     * resolveInfo.filter, and only entries whose filter lists ACTION_IMAGE_CAPTURE are kept.
     */
    private boolean isForegroundCameraApp() {
        if (cameraPackages == null) {
            cameraPackages = new HashSet<>();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> cameraApps = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo resolveInfo : cameraApps) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                IntentFilter filter = resolveInfo.filter;
                if (filter != null && filter.hasAction(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    cameraPackages.add(activityInfo.packageName);
                }
            }
        }
        // Gives false when no foreground package has been recorded yet.
        return foregroundPackage != null && cameraPackages.contains(foregroundPackage);
    }

    private void showPreviewDialog() {
        if (currentMarkId == null) {
            return;
        }
        // The tag check stops a second resume from stacking a duplicate dialog over one already on
        // screen.
        if (getSupportFragmentManager().findFragmentByTag("MarkResourcePreviewDialog") == null) {
            DialogFragment dialogFragment = ResourceUnlockedDialogFragment.newInstance(currentMarkId);
            dialogFragment.show(getSupportFragmentManager(), "MarkResourcePreviewDialog");
        }
    }

    /**
     * Both values are stored before applyMark reads them, so a later bare applyMark call repeats
     * the same action.
     */
    public void setMarkSource(int type, String source) {
        markType = type;
        markSource = source;
        applyMark();
    }

    protected boolean isOtherAppForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = null;
        try {
            // getRunningTasks(1) asks only for the top task.
            tasksInfo = am.getRunningTasks(1);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // If the task query threw, the ad manager's interstitial decision is used as the answer,
        // and foregroundPackage keeps its old value.
        if (tasksInfo == null) {
            return AdManager.getInstance().shouldShowInterstitial(this);
        }
        // An empty list, or this app's own package on top, counts as still being in the
        // foreground.
        if (!tasksInfo.isEmpty()) {
            foregroundPackage = tasksInfo.get(0).topActivity.getPackageName();
            if (!foregroundPackage.equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 1 only removes the logo sticker, and only inside EditActivity. Any other type
     * unlocks markSource, or if it is null, the first sticker pending unlock in group order. The
     * preview is deferred to onResume through previewPending.
     */
    public void applyMark() {
        if (markType == 1) {
            if (this instanceof EditActivity) {
                Fragment editFragment = getSupportFragmentManager().findFragmentByTag("EditFragment");
                // isAdded skips a fragment that is still found by tag but is no longer attached.
                if (editFragment != null && editFragment.isAdded()) {
                    ((EditFragment) editFragment).removeLogoSticker();
                }
            }
        } else {
            if (markSource != null) {
                Fragment markFragment = getSupportFragmentManager().findFragmentByTag("StickerMarkFragment");
                if (markFragment != null && markFragment.isAdded()) {
                    if (markFragment instanceof StickerPickerFragment) {
                        ((StickerPickerFragment) markFragment).onStickerUnlocked(markSource);
                    }
                }
                // Only the id and the flag are stored here; the dialog itself is shown later from
                // onResume.
                currentMarkId = markSource;
                previewPending = true;
                WatermarkDao.getInstance(this).unlock(markSource);
            } else {
                // Unlock the first sticker still waiting to be unlocked
                for (StickerGroup stickerGroup : StickerGroup.loadAll(this)) {
                    for (StickerItem sticker : stickerGroup.getStickers()) {
                        if (sticker.isPendingUnlock()) {
                            // The return after this first match means at most one sticker is
                            // unlocked per call.
                            sticker.setPendingUnlock(false);
                            currentMarkId = sticker.getUri();
                            previewPending = true;
                            WatermarkDao.getInstance(this).unlock(sticker.getUri());
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (previewPending) {
            // The flag is reset before the dialog is shown, so a later resume does not show it
            // again.
            previewPending = false;
            showPreviewDialog();
        }
        // Without the WatermarkApplication subclass there is no background flag to read, so
        // everything after this is skipped.
        if (!(getApplication() instanceof WatermarkApplication)) {
            return;
        }
        WatermarkApplication app = (WatermarkApplication) getApplication();
        if (app.wasBackgrounded()) {
            // The flag is cleared at once, so the rate-or-ad choice happens only once per return
            // from another app.
            app.clearBackgrounded();

            if (!isForegroundCameraApp()) {
                Random rnd = new Random();
                // nextInt(2) yields 0 or 1. On 0 the rate dialog is shown if RateHelper allows it.
                // On 1, or when RateHelper refuses, an interstitial is preloaded instead.
                int result = rnd.nextInt(2);
                if (result == 0 && RateHelper.shouldShowRateDialog(this)) {
                    // The activity is handed over only through a WeakReference.
                    RateHelper.showRateDialogIfNeeded(new WeakReference<Context>(this));
                } else {
                    AdManager.getInstance().preloadInterstitial(this);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!(getApplication() instanceof WatermarkApplication)) {
            return;
        }
        // Only a stop caused by another app's task sets the flag; another screen of this app
        // coming on top does not.
        if (isOtherAppForeground()) {
            // set activity backgrounded
            ((WatermarkApplication) getApplication()).setBackgrounded();
        }
    }
}
