/*
 * Shows one image file from disk in a zoomable view, with a progress view while Picasso loads it.
 * The menu offers two ways to share: sending the file as a JPEG stream through the system chooser,
 * or opening ShareDialogFragment. The path arrives through newInstance's arguments and is kept for
 * the share intent.
 */
package com.lordavia.watermark.component.edit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lordavia.watermark.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class PreviewFragment extends BaseFragment {
    private ImageViewTouch photoView;
    private String path;
    private View progressView;

    public static final Fragment newInstance(String path) {
        Fragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putString("_path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    protected void setupViews(Bundle savedInstanceState) {
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setTitle(R.string.share);
        photoView = findView(R.id.photo);
        progressView = findView(R.id.progress1);
        path = getArguments().getString("_path");
        loadImage(path);
        getAnalyticsTracker().trackScreen("编辑后预览");
    }

    @Override
    protected boolean usesFakeStatusBar() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_preview;
    }

    /**
     * Needs setupViews to have set the photo and progress views first. The progress view shows
     * until Picasso reports success or failure.
     */
    public void loadImage(String path) {
        progressView.setVisibility(View.VISIBLE);
        String url = "file://" + path;
        Picasso picasso = Picasso.with(getContext());
        // Drops Picasso's cached copy of this URL, so a file rewritten at the same path is loaded
        // fresh rather than from memory.
        picasso.invalidate(url);
        picasso.load(url)
                .fit().centerInside().into(photoView, new Callback() {
            @Override
            public void onSuccess() {
                // Hide progress bar upon loading image
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // On failure the progress view is hidden as well and the photo view stays as it
                // was.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.edit_photo_background;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_preview, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two share items count as handled; any other item, such as home-up, goes to the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_share2: {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The type is always image/jpeg, whatever the file's real format.
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                break;
            }
            case R.id.action_share: {
                // This share option opens the icon dialog instead of the system chooser.
                ShareDialogFragment.newInstance().show(getFragmentManager(), "ShareDialogFragment");
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }
}
