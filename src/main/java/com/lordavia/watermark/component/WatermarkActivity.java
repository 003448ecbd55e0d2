/*
 * Hosts the watermark editor's fragments. It implements MarkActionListener by pushing tagged
 * fragments into R.id.container, or by clearing the back stack and handing the work to the
 * fragment tagged "EditFragment". It also runs the camera flow: requestCamera asks for permission
 * when needed, launchCamera writes to a file whose path it remembers, and onActivityResult loads
 * that file into the editor. Color-picker results go to the fragment named in the result's
 * "_caller" extra. Back presses can be refused by the top fragment. A banner ad is set up, resumed
 * and destroyed along with the activity.
 */
package com.lordavia.watermark.component;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.lordavia.watermark.R;
import com.lordavia.watermark.ad.AdManager;
import com.lordavia.watermark.ad.BannerView;
import com.lordavia.watermark.billing.PurchaseManager;
import com.lordavia.watermark.component.edit.AlbumFragment;
import com.lordavia.watermark.component.edit.BaseFragment;
import com.lordavia.watermark.component.edit.EditFragment;
import com.lordavia.watermark.component.edit.GetMoreFragment;
import com.lordavia.watermark.component.edit.PhotoPickerFragment;
import com.lordavia.watermark.component.edit.PreviewFragment;
import com.lordavia.watermark.component.edit.SignatureFragment;
import com.lordavia.watermark.component.edit.StickerPickerFragment;
import com.lordavia.watermark.component.edit.TextMarkEditFragment;
import com.lordavia.watermark.component.edit.TextMarkFragment;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.provider.AlbumInfo;
import com.lordavia.watermark.provider.Mark;
import com.lordavia.watermark.provider.TextMark;
import com.lordavia.watermark.util.FileNameUtils;
import com.lordavia.watermark.util.FileUtils;
import com.lordavia.watermark.util.PermissionUtil;

import java.io.File;

public abstract class WatermarkActivity extends FragmentBaseActivity implements MarkActionListener {
    protected BannerView bannerView;
    /**
     * True only while popBackStackImmediate runs inside popFragment; false at all other times.
     */
    private boolean popInProgress = false;
    /**
     * Path of the last file handed to the camera. onActivityResult reads this field instead of the
     * result intent for requests 3 and 4.
     */
    private String capturedPhotoPath = null;

    protected Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * When no app can handle image capture, nothing starts and capturedPhotoPath keeps its
     * previous value.
     */
    private void launchCamera(int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoDir = FileUtils.getStorageDir(this, "photos");
            String fileName = FileNameUtils.createFileName(true, ".jpg");
            File photoFile = new File(photoDir, fileName);

            Uri photoURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(this,
                        "com.lordavia.photo.watermark.provider",
                        photoFile);
            } else {
                photoURI = Uri.fromFile(photoFile);
            }
            // The path is recorded before launching so that the result handler knows where the
            // camera wrote.
            capturedPhotoPath = photoFile.getAbsolutePath();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, requestCode);
        }
    }

    @Override
    public void openPhotoEditor(AlbumInfo albumInfo, int requestCode) {
        addFragment(R.id.container, PhotoPickerFragment.newInstance(albumInfo, requestCode), "PhotoFragment", true, true);

    }

    public void showSignatureTool(Rect bounds) {

    }

    @Override
    public void addMark(Mark mark) {
        // Every back-stack entry is popped so the screens stacked over the editor go away. The
        // editor fragment must exist under its tag for the next call.
        clearBackStack();
        getEditFragment().addSticker(mark, null);
    }

    @Override
    public void editMark(Mark mark, int requestCode) {
        // Only marks of type 0 are edited here; they are cast to TextMark, and any other type is
        // ignored.
        if (mark.getMarkType() == 0) {
            addFragment(R.id.container, TextMarkEditFragment.newInstance((TextMark) mark, requestCode),
                    "TextMarkEditFragment", true, true);
        }
    }

    protected void setPopInProgress(boolean popInProgress) {
        this.popInProgress = popInProgress;
    }

    /**
     * Tab 0 opens text marks. Tab 1 opens the sticker picker under "StickerMarkFragment", the tag
     * that MarkBaseActivity.applyMark looks up. Other values do nothing.
     */
    public void showMarkTab(int tab) {
        if (tab == 0) {
            addFragment(R.id.container, TextMarkFragment.newInstance(), "TextMarkFragment", true, true);
        } else if (tab == 1) {
            addFragment(R.id.container, StickerPickerFragment.newInstance(), "StickerMarkFragment", true, true);
        }
    }

    @Override
    public void updateMark(Mark mark) {
        // popBackStack is queued, not immediate, so the refresh runs before the top fragment has
        // actually been removed.
        popTopFragment();
        getEditFragment().refreshSticker(mark);
    }

    @Override
    public void showEditPhoto(String imagePath) {
        addFragment(R.id.container, PreviewFragment.newInstance(imagePath), "EditPhotoFragment", true, true);
    }

    /**
     * With smooth set, the pop is queued. Otherwise it runs at once, with popInProgress true for
     * its duration. An empty back stack does nothing.
     */
    public void popFragment(boolean smooth) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (smooth) {
                setPopInProgress(false);
                getSupportFragmentManager().popBackStack();
            } else {
                setPopInProgress(true);
                getSupportFragmentManager().popBackStackImmediate();
                setPopInProgress(false);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void popTopFragment() {
        popFragment(true);
    }

    @Override
    public void openNewTextMark(int requestCode) {
        addFragment(R.id.container, TextMarkEditFragment.newInstance(null, requestCode),
                "TextMarkEditFragment", true, true);
    }

    @Override
    public void showGetMore() {
        addFragment(R.id.container, GetMoreFragment.newInstance(), "GetMoreFragment", true, true);
    }

    @Override
    public void openPremium() {
        PurchaseManager.getInstance().launchPurchase(this);
    }

    @Override
    public void showAlbum(int requestCode) {
        addFragment(R.id.container, AlbumFragment.newInstance(requestCode), "AlbumFragment", true, true);
    }

    @Override
    public void setEditImagePath(String imagePath) {
        // Unlike addMark and applySticker, this one checks for a missing editor.
        clearBackStack();
        EditFragment editFragment = getEditFragment();
        if (editFragment != null) {
            editFragment.loadImage(imagePath);
        }
    }

    @Override
    public void requestCamera(int requestCode) {
        // request for permission
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            granted = PermissionUtil.hasPermission(this, Manifest.permission.CAMERA);
            if (!granted) {
                // Request 4 is sent as permission code 34 and any other as 35.
                // onRequestPermissionsResult maps 34 back to 4 and 35 back to 3, so a camera
                // request code other than 3 or 4 returns as 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        requestCode == 4 ? 34 : 35);
            }
        }
        // When permission still has to be asked, the camera is launched from
        // onRequestPermissionsResult instead.
        if (granted) {
            launchCamera(requestCode);
        }
    }

    @Override
    public void applySticker(String stickerId) {
        clearBackStack();
        getEditFragment().loadPhoto(stickerId, null);
    }

    public void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. Fragments added without a
        // back-stack entry stay.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Returns null when nothing has the tag. A fragment of another class under that tag would
     * throw a ClassCastException.
     */
    protected EditFragment getEditFragment() {
        EditFragment editFragment = null;
        Fragment fragment = findFragment("EditFragment");
        if (fragment != null) {
            editFragment = (EditFragment) fragment;
        }
        return editFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 3 || requestCode == 4) {
                if (!TextUtils.isEmpty(capturedPhotoPath)) {
                    String imagePath = "file://" + capturedPhotoPath;
                    if (requestCode == 3) {
                        if (this instanceof EditActivity) {
                            getEditFragment().loadPhoto(imagePath, null);
                        }
                    } else {
                        if (this instanceof EditActivity) {
                            getEditFragment().loadImage(imagePath);
                        } else if (this instanceof MainActivity) {
                            setEditImagePath(imagePath);
                        }
                    }
                }
            } else if (requestCode == 6) {
                // Request 6 carries a color in "_color" (default -1) and the asking fragment's tag
                // in "_caller". The color reaches that fragment only if it is still added.
                Bundle extra = data.getExtras();
                String caller = data.getStringExtra("_caller");
                if (!TextUtils.isEmpty(caller)) {
                    int color = extra.getInt("_color", -1);
                    Fragment fragment = findFragment(caller);
                    if (fragment != null && fragment.isAdded()) {
                        if (fragment instanceof TextMarkEditFragment) {
                            ((TextMarkEditFragment) fragment).setTextColor(color);
                        } else if (fragment instanceof SignatureFragment) {
                            ((SignatureFragment) fragment).setStrokeColor(color);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (canNavigateBack()) {
            super.onBackPressed();
        }
    }

    /**
     * The fragment checked is the one whose tag equals the top back-stack entry's name, since
     * FragmentBaseActivity names entries by tag, or "EditFragment" when the stack is empty. For
     * example, with the stack [AlbumFragment, PhotoFragment], PhotoFragment decides. Back is
     * allowed unless that fragment is a BaseFragment and refuses it.
     */
    protected boolean canNavigateBack() {
        String startTag = "EditFragment";
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().
                    getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            startTag = backEntry.getName();
        }
        Fragment f = findFragment(startTag);
        return (f == null || !(f instanceof BaseFragment)) || ((BaseFragment) f).allowsBackNavigation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bannerView = findView(R.id.banner_ad);
        if (bannerView != null) {
            // In EditActivity, a non-empty "admob" unit id from the config replaces the general
            // banner id.
            String bannerId = ConfigManager.getBannerUnitId();
            if (this instanceof EditActivity) {
                String adMobId = ConfigManager.getAdUnitId("admob");
                if (!TextUtils.isEmpty(adMobId)) {
                    bannerId = adMobId;
                }
            }
            bannerView.init(bannerId);
            AdManager.getInstance().showBanner(bannerView);
        }
    }

    @Override
    protected void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 34 and 35 come from requestCamera. Code 9 is the storage-read request, whose grant
        // refreshes the album list.
        switch (requestCode) {
            case 34:
            case 35:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        launchCamera(requestCode == 34 ? 4 : 3);
                    }
                }
                break;
            case 9:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Fragment albums = findFragment("AlbumFragment");
                        if (albums != null && albums instanceof AlbumFragment) {
                            ((AlbumFragment) albums).refreshAlbums();
                        }
                    } else {
                        // When the permission is denied and no rationale will be shown any more,
                        // for example after "don't ask again", a dialog offers the app's settings
                        // page instead.
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (!showRationale) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.permission_read_storage)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    }).show();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.getInstance().resumeBanner(bannerView);
    }
}
