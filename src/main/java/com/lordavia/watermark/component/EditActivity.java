/*
 * Hosts the photo editor. An EditFragment built from the "data" extra fills container2, and a row
 * of menu buttons opens tool fragments over it or starts the camera. showFragment is the one path
 * for adding a tool. It asks the fragment named by the top back-stack entry whether leaving is
 * allowed, clears the back stack, then adds the new tool unless that same tag was already on top.
 * Back pops the top tool when canNavigateBack() agrees. Finishing an edit hands the image path to
 * PreviewPhotoActivity and closes this screen.
 */
package com.lordavia.watermark.component;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.component.edit.AlbumFragment;
import com.lordavia.watermark.component.edit.BaseFragment;
import com.lordavia.watermark.component.edit.DateMarkFragment;
import com.lordavia.watermark.component.edit.EditFragment;
import com.lordavia.watermark.component.edit.SignatureFragment;
import com.lordavia.watermark.component.edit.StickerPickerFragment;
import com.lordavia.watermark.component.edit.TextMarkFragment;
import com.lordavia.watermark.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class EditActivity extends WatermarkActivity {
    private MenuViews menuViews;
    private View contentView;
    private boolean uiHideScheduled;
    /**
     * Maps each menu button id to a tool. The album and camera buttons pass request codes 2 and 3
     * through to showAlbum and requestCamera. Ids not listed do nothing.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_add_photo) {
                showAlbum(2);
            } else if (v.getId() == R.id.btn_capture_photo) {
                requestCamera(3);
            } else if (v.getId() == R.id.btn_add_text) {
                showMarkTab(0);
            } else if (v.getId() == R.id.btn_add_sticker) {
                showMarkTab(1);
            } else if (v.getId() == R.id.btn_add_date) {
                onDateMarkClicked(v);
            } else if (v.getId() == R.id.btn_add_signature) {
                onSignatureClicked();
            }
        }
    };

    /**
     * Example: TextMarkFragment is on top and the user taps the text button again. The stack is
     * cleared, and because the tag equals current nothing is added, so a second tap closes the
     * tool. If the top fragment's allowsBackNavigation() returns false, the whole call does
     * nothing and the current tool stays.
     */
    private void showFragment(Fragment f, String tag) {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        boolean allowsBackNavigation = true;
        String current = null;
        if (backStackEntryCount>0) {
            // The back-stack entry name is passed to findFragment as a fragment tag. This lookup
            // finds the fragment only when the entry was pushed under its tag.
            current = getSupportFragmentManager().getBackStackEntryAt(backStackEntryCount-1).getName();
            Fragment fragment = findFragment(current);
            // A missing fragment, or one that is not a BaseFragment, counts as allowing
            // navigation.
            if (fragment!=null
                    && fragment instanceof BaseFragment) {
                allowsBackNavigation = ((BaseFragment) fragment).allowsBackNavigation();
            }
        }
        if (allowsBackNavigation) {
            clearBackStack();
            if (!tag.equals(current)) {
                // The date tool alone goes through the three-argument addFragment. Every other tag
                // uses the overload with true, false.
                if ("DateTimeMarkFragment".equals(tag)) {
                    addFragment(R.id.container2, f, tag);
                } else {
                    addFragment(R.id.container2, f, tag, true, false);
                }
            }
        }
    }

    private void onDateMarkClicked(View v) {
        showFragment(DateMarkFragment.newInstance(), "DateTimeMarkFragment");
    }

    /**
     * Drops the current sticker selection, then opens SignatureFragment sized to the sticker
     * bounds through showSignatureTool. Nothing happens when no EditFragment is found.
     */
    private void onSignatureClicked() {
        EditFragment fragment = getEditFragment();
        if (fragment != null) {
            fragment.clearSelection();
            showSignatureTool(fragment.getStickerBounds());
        }
    }

    /**
     * The Handler is created during construction, so it is bound to the main thread's looper and
     * its runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    private void initMenus() {
        menuViews = new MenuViews(findView(R.id.edit_menus));
        menuViews.addTextButton.setOnClickListener(menuClickListener);
        menuViews.addPhotoButton.setOnClickListener(menuClickListener);
        menuViews.addStickerButton.setOnClickListener(menuClickListener);
        menuViews.capturePhotoButton.setOnClickListener(menuClickListener);
        menuViews.addDateButton.setOnClickListener(menuClickListener);
        menuViews.addSignatureButton.setOnClickListener(menuClickListener);
    }

    /**
     * Applies the immersive-sticky flag set that hides the status and navigation bars. contentView
     * is assigned in onCreate, so this must not run before then.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            );
        }
    };

    private final Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Clears uiHideScheduled and posts the hide runnable with a 300 ms delay. Handler does not
     * merge posts, so each call queues another run.
     */
    private void scheduleHideUi() {
        uiHideScheduled = false;
        handler.removeCallbacks(emptyRunnable);
        // Schedule a runnable to remove the status and navigation bar after a delay
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleHideUi();
        }
    };

    @Override
    public void showSignatureTool(Rect bounds) {
        showFragment(SignatureFragment.newInstance(bounds), "SignatureFragment");
    }

    /**
     * tabType 0 opens the text tool and 1 opens the sticker picker. Any other value leaves
     * baseFragment null and nothing is shown.
     */
    @Override
    public void showMarkTab(int tabType) {
        Fragment baseFragment = null;
        String tag = null;
        if (tabType == 0) {
            baseFragment = TextMarkFragment.newInstance();
            tag = "TextMarkFragment";
        } else if (tabType == 1){
            baseFragment = StickerPickerFragment.newInstance();
            tag = "StickerMarkFragment";
        }
        if (baseFragment != null) {
            showFragment(baseFragment, tag);
        }
    }

    /**
     * finish() removes the editor from the task, so Back from the preview screen does not return
     * here.
     */
    @Override
    public void showEditPhoto(String path) {
        Intent i = new Intent(this, PreviewPhotoActivity.class);
        i.putExtra("data", path);
        startActivity(i);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    public void showAlbum(int requestCode) {
        // The request code is passed into AlbumFragment, so the fragment knows which request it is
        // serving.
        Fragment fragment = AlbumFragment.newInstance(requestCode);
        showFragment(fragment, "sub#AlbumFragment");
    }

    @Override
    public void requestCamera(int requestCode) {
        // The top tool fragment is popped before the camera request is handed to the parent class.
        popTopFragment();
        super.requestCamera(requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs only on first creation. After recreation the fragment manager restores
        // EditFragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment f = EditFragment.newInstance(getIntent().getStringExtra("data"));
            addFragment(R.id.container2, f, "EditFragment", false, false);
        }
        contentView = findView(R.id.container);
        uiHideScheduled = true;
        // The listener only logs whether the fullscreen flag is set. It does not change any state.
        contentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    Logger.logInfo("The system bars are visible. Make any desired");
                } else {
                    Logger.logInfo("TODO: The system bars are NOT visible. Make any desired");
                }
            }
        });
        initMenus();

        // bannerView is inherited and may be null, so the background is tinted only when it
        // exists.
        if (bannerView != null) {
            bannerView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.edit_photo_background, getTheme()));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops a tool fragment only when one is on the stack and canNavigateBack() returns
        // true. Otherwise it falls through to the default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() > 0
                && canNavigateBack()) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Finds the six menu buttons under edit_menus and maps tool tags to their buttons. The keys
     * match the tags passed to showFragment, except that the album tag there carries a "sub#"
     * prefix.
     */
    private final class MenuViews {
        Map<String, View> buttonsByFragment = new HashMap<>();
        View addTextButton;
        View addStickerButton;
        View addPhotoButton;
        View capturePhotoButton;
        View addDateButton;
        View addSignatureButton;

        MenuViews(View container) {
            addTextButton = container.findViewById(R.id.btn_add_text);
            addStickerButton = container.findViewById(R.id.btn_add_sticker);
            addPhotoButton = container.findViewById(R.id.btn_add_photo);
            capturePhotoButton = container.findViewById(R.id.btn_capture_photo);
            addDateButton = container.findViewById(R.id.btn_add_date);
            addSignatureButton = container.findViewById(R.id.btn_add_signature);

            buttonsByFragment.put("TextMarkFragment",addTextButton);
            buttonsByFragment.put("StickerMarkFragment",addStickerButton);
            buttonsByFragment.put("AlbumFragment",addPhotoButton);
            buttonsByFragment.put("DateTimeMarkFragment",addDateButton);
            buttonsByFragment.put("SignatureFragment",addSignatureButton);
        }
    }
}
