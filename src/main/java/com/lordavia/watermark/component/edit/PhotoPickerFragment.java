/*
 * Shows the images of one album folder in a 4-column grid, read from MediaStore on a background
 * task with the newest first. A tapped photo's path goes to the listener, as a sticker for request
 * type 2 or as the image to edit for type 1. Only for the album named "WaterMark" does the options
 * menu show a manage action. That action switches the adapter into selection mode, and after
 * confirmation the chosen photos are removed from MediaStore, its thumbnails and disk.
 * onCreateOptionsMenu creates the cancel, ok and manage views that onClick and the delete task
 * use, so those depend on the menu having been built.
 */
package com.lordavia.watermark.component.edit;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.adapter.BaseViewHolder;
import com.lordavia.watermark.adapter.PhotoAdapter;
import com.lordavia.watermark.provider.AlbumInfo;
import com.lordavia.watermark.provider.MediaItem;
import com.lordavia.watermark.provider.PhotoItem;
import com.lordavia.watermark.util.ScreenUtils;
import com.lordavia.watermark.util.TaskRunner;
import com.lordavia.watermark.widget.GridSpacingDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPickerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created in setupViews; both background tasks use it in their callbacks, so they rely on
     * setupViews having run.
     */
    private PhotoAdapter adapter;

    /**
     * 1 means pick an image to edit and 2 means pick a sticker; any other value makes taps outside
     * selection mode do nothing.
     */
    private int requestType;

    /**
     * These three come from the menu's action view and stay null until onCreateOptionsMenu runs.
     */
    private View cancelButton;
    private View okButton;
    private View manageButton;
    private RecyclerView recyclerView;
    /**
     * The album's display name, shown as the title and compared with "WaterMark" to decide whether
     * photos can be managed.
     */
    private String albumName = null;

    /**
     * albumInfo must be non-null; its name and path go into the arguments that setupViews and
     * loadAlbumPhotos read later.
     */
    public static final Fragment newInstance(AlbumInfo albumInfo, int requestType) {
        Fragment fragment = new PhotoPickerFragment();
        Bundle args = new Bundle();
        args.putString("_name", albumInfo.getName());
        args.putString("album_path", albumInfo.getPath());
        args.putInt("request_type", requestType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on the background thread of loadAlbumPhotos. It matches rows whose file path begins
     * with albumPath, so images in subfolders of the album are included too.
     */
    private List<PhotoItem> loadPhotos(String albumPath) {
        List<PhotoItem> photos = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.SIZE
            };
            ContentResolver cr = getContext().getContentResolver();
            String sort = MediaStore.Images.Media.DATE_TAKEN + " desc";
            String selection = MediaStore.Images.Media.DATA + " like ?";
            String[] selectionArgs = new String[]{albumPath + "%"};
            Uri photoUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = cr.query(photoUri, projection, selection, selectionArgs, sort);
            // If the query returns no cursor, the loop is skipped and an empty list comes back.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                PhotoItem item = new PhotoItem();
                item.setId(imageId);
                item.setPath("file://" + path);
                item.setOrientation(orientation);
                item.setSize(size);
                photos.add(item);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photos;
    }

    private boolean isWatermarkAlbum() {
        return "WaterMark".equals(albumName);
    }

    private void deleteSelectedPhotos() {
        TaskRunner.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Runs off the main thread; each selected item is removed in three steps: its
                // MediaStore row by id, its thumbnail rows by image id, then the file itself.
                List<MediaItem> items = adapter.getSelectedItems();
                for (MediaItem item : items) {
                    getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{Long.toString(item.getId())});
                    getContext().getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{Long.toString(item.getId())});
                    // The path is "file://" and the file's path as it is, not encoded.
                    File file = new File(item.getPath().substring(7));
                    file.delete();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Back on the main thread, the deleted items leave the grid before selection mode
                // is turned off.
                adapter.removeSelected();
                // Switch back to normal selection mode
                onClick(cancelButton);
                // Sends the app's "photomarked" broadcast after deletion, the same action string
                // used elsewhere in the app.
                getContext().sendBroadcast(new Intent("com.lordavia.photo.watermark.action.photomarked"));
            }
        });
    }

    /**
     * Reads the album path from the arguments on the background thread, then replaces all adapter
     * items and redraws the whole grid on the main thread.
     */
    private void loadAlbumPhotos() {
        TaskRunner.execute(new AsyncTask<Object, Integer, List<PhotoItem>>() {
            @Override
            protected List<PhotoItem> doInBackground(Object[] params) {
                String albumPath = getArguments().getString("album_path");
                return loadPhotos(albumPath);
            }

            @Override
            protected void onPostExecute(List<PhotoItem> photoItems) {
                adapter.setItems(photoItems);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Nullable
    @Override
    protected void setupViews(Bundle savedInstanceState) {
        albumName = getArguments().getString("_name");
        getActionBarCompat().setTitle(albumName);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        requestType = getArguments().getInt("request_type");
        getActionBarCompat().setSubtitle(R.string.choose_photo);
        recyclerView = findView(R.id.list);
        // Each cell is a quarter of the screen width to match the 4 columns; for example, a
        // 1080-pixel-wide screen gives 270-pixel cells.
        int sideLength = ScreenUtils.getScreenWidth(getActivity()) / 4;
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        adapter = new PhotoAdapter(getContext(), sideLength);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, 4, false));
        adapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                // In selection mode a tap only toggles that cell and redraws it; otherwise the
                // photo is handed to the listener.
                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(index);
                    adapter.notifyItemChanged(index);
                } else {
                    // Without a listener, taps outside selection mode are ignored.
                    if (getListener() != null) {
                        PhotoItem item = adapter.getItem(index);
                        if (requestType == 2) {
                            getListener().applySticker(item.getPath());
                        } else if (requestType == 1) {
                            getListener().setEditImagePath(item.getPath());
                        }
                    }
                }
            }
        });
        loadAlbumPhotos();
        getAnalyticsTracker().trackScreen("照片选择界面");
    }

    @Override
    protected boolean usesFakeStatusBar() {
        // Only the edit-image request draws the fake status bar.
        return requestType == 1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_photos;
    }

    @Override
    public void onClick(View v) {
        // Manage enters selection mode, shows cancel and ok, and hides manage; cancel reverses
        // each of these steps.
        if (v.getId() == R.id.btn_manage) {
            adapter.setSelectionMode(true);
            cancelButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            manageButton.setVisibility(View.GONE);
        } else if (v.getId() == R.id.btn_ok) {
            // Ok with nothing selected does nothing; otherwise deletion waits for the user to
            // confirm in a dialog.
            if (adapter.getSelectedCount() > 0) {
                new AlertDialog.Builder(getContext()).setMessage(R.string.confirm_to_delete_edit_photo).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedPhotos();
                    }
                }).show();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            adapter.setSelectionMode(false);
            // Redraws every cell so the selection marks disappear.
            adapter.notifyDataSetChanged();
            cancelButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            manageButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means this fragment's items replace any menu items the host already
        // added.
        menu.clear();
        inflater.inflate(R.menu.menu_photo_edit, menu);
        // The action view is inflated without a parent, and its buttons are kept so onClick can
        // switch them.
        View menuItemView = LayoutInflater.from(getContext()).inflate(R.layout.layout_photo_edit, null, false);
        MenuItem menuItem = menu.findItem(R.id.action_manage);
        menuItem.setActionView(menuItemView);
        cancelButton = menuItemView.findViewById(R.id.btn_cancel);
        okButton = menuItemView.findViewById(R.id.btn_ok);
        manageButton = menuItemView.findViewById(R.id.btn_manage);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        manageButton.setOnClickListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The manage action is created for every album but shown only for the WaterMark album.
        menu.findItem(R.id.action_manage).setVisible(isWatermarkAlbum());
    }
}
