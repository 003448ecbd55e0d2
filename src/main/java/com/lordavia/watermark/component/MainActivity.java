/*
 * Entry screen of the app. It hosts MainFragment, stores the installed version code in the default
 * shared preferences, and counts start-ups through RateHelper. Choosing an image opens
 * EditActivity with the image path. Back either pops a fragment or shows RateHelper's exit dialog.
 */
package com.lordavia.watermark.component;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.lordavia.watermark.R;
import android.support.v4.app.Fragment;
import com.lordavia.watermark.component.edit.MainFragment;
import com.lordavia.watermark.util.RateHelper;

public class MainActivity extends WatermarkActivity {
    private View contentView;
    private final Handler handler = new Handler();

    @Override
    public void setEditImagePath(String path) {
        Intent i = new Intent(this, EditActivity.class);
        i.putExtra("data", path);
        startActivity(i);
    }

    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Immersive-sticky flags that hide both system bars. This needs contentView, which is
            // assigned in onCreate.
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = findView(R.id.container);
        // The fragment is added on first creation only, since a restored state already contains
        // MainFragment.
        if (savedInstanceState == null) {
            Fragment f = MainFragment.newInstance();
            addFragment(R.id.container, f, "MainFragment", false, false);
        }
        PackageInfo pInfo = null;
        try {
            // This is written on every creation and overwrites the previous value. apply() saves
            // asynchronously.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putInt("APP_CURRENT_VERSION_CODE", pInfo.versionCode)
                    .apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This sits outside the savedInstanceState check, so a recreation such as a rotation also
        // counts as a start-up.
        RateHelper.incrementStartUpTimes(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and never reaches super. The activity is therefore not
        // closed by default Back handling, only through whatever the exit dialog does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0 && canNavigateBack()) {
                getSupportFragmentManager().popBackStack();
            } else {
                RateHelper.showExitDialog(this);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


}
