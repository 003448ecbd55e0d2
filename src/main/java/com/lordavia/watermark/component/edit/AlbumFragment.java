/*
 * Lists the device's image folders as albums and hands the chosen one to the host. setupViews
 * builds the list and, once read-storage permission is held, calls refreshAlbums. refreshAlbums
 * runs loadImages off the main thread to group MediaStore images by parent folder, then calls
 * publishAlbums on the main thread to insert native ad placeholders and fill the adapter. A
 * broadcast receiver, registered in setupViews and unregistered in onDestroy, starts the same
 * refresh whenever a photo is marked. The request type from the arguments is stored in setupViews
 * and reused by the fake-status-bar check and when opening the editor.
 */
package com.lordavia.watermark.component.edit;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.ad.NativeAdAdapter;
import com.lordavia.watermark.adapter.AlbumAdapter;
import com.lordavia.watermark.adapter.BaseViewHolder;
import com.lordavia.watermark.config.ConfigManager;
import com.lordavia.watermark.provider.AlbumInfo;
import com.lordavia.watermark.provider.PhotoItem;
import com.lordavia.watermark.util.PermissionUtil;
import com.lordavia.watermark.util.TaskRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从相册中加载所有的图片，并在列表中显示出来
 * @see com.lordavia.watermark.adapter.AlbumAdapter
 */
/**
 * 相册图片列表界面
 */
public class AlbumFragment extends BaseFragment {
    private AlbumAdapter adapter;
    /**
     * Read from the arguments in setupViews. The base class calls usesFakeStatusBar only after
     * setupViews returns, so the value is set by the time that check reads it.
     */
    private int requestType;
    private RecyclerView recyclerView;

    /**
     * Reloads the albums when a photo-marked broadcast arrives. The isAdded check skips the reload
     * once the fragment is no longer attached to its activity.
     */
    private BroadcastReceiver photoMarkedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                refreshAlbums();
            }
        }
    };


    public AlbumFragment() {
    }

    /**
     * 创建AlbumFragment，并设置请求类型
     * @param requestType 请求类型
     * @return AlbumFragment实例
     */
    public static final Fragment newInstance(int requestType) {
        // The request type goes into the arguments bundle so that it survives the platform
        // recreating the fragment through the empty constructor.
        Bundle bundle = new Bundle();
        bundle.putInt("request_type", requestType);
        Fragment fragment = new AlbumFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 从相册载入所有图片
     * @return 相册列表
     */
    private List<AlbumInfo> loadImages() {
        // LinkedHashMap keeps albums in the order their first image appears. Because rows are
        // sorted newest-taken first, each album's cover is its newest image, and albums are
        // ordered by their newest photo.
        Map<String, AlbumInfo> map = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.SIZE
            };

            cursor = getContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null,
                    null, MediaStore.Images.Media.DATE_TAKEN + " desc");
            // If the query returns a null cursor the loop never runs, and an empty list is
            // returned.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                // Example: /storage/DCIM/Camera/a.jpg splits into segments ending in Camera and
                // a.jpg, giving album name Camera and album path /storage/DCIM/Camera. A path with
                // no slash yields one segment and is skipped.
                String[] segments = path.split("/");
                if(segments.length < 2) {
                    continue;
                }
                // Albums are keyed by the parent directory's path, so two folders with the same
                // name under different paths are two entries, both shown by that name.
                String albumName = segments[segments.length - 2];
                String albumPath = path.substring(0, path.lastIndexOf("/"));
                // Only the first image seen in a folder becomes the cover; later images only raise
                // the count.
                if(!map.containsKey(albumPath)) {
                    AlbumInfo albumInfo = new AlbumInfo();
                    PhotoItem imageInfo = new PhotoItem();
                    imageInfo.setId(imageId);
                    imageInfo.setPath("file://" + path);
                    imageInfo.setOrientation(orientation);
                    imageInfo.setSize(size);
                    albumInfo.setName(albumName);
                    albumInfo.setPath(albumPath);
                    albumInfo.setCover(imageInfo);
                    albumInfo.setCount(1);

                    map.put(albumPath, albumInfo);
                }
                else {
                    AlbumInfo albumInfo = map.get(albumPath);
                    albumInfo.setCount(albumInfo.getCount() + 1);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>(map.values());
    }

    /** {@inheritDoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_album;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean usesFakeStatusBar() {
        // A request type of 1 makes the base class size the fake status bar.
        return requestType == 1;
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    protected void setupViews(Bundle savedInstanceState) {

        getActionBarCompat().setTitle(R.string.system_album);

        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        requestType = getArguments().getInt("request_type");

        getActionBarCompat().setSubtitle(R.string.choose_photo);

        recyclerView = findView(R.id.list);
        adapter = new AlbumAdapter(getContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Clicks on ad placeholder rows are ignored. A real album is passed with the request type
        // to the host listener, if one is attached.
        adapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AlbumInfo item = adapter.getItem(position);
                if (getListener() != null && !item.isNativeAd()) {
                    getListener().openPhotoEditor(item, requestType);
                }
            }
        });

        //Android4.1以上，处理读取权限
        boolean hasPermission = true;
        // Permission is requested with code 9. When it is missing, nothing is loaded here, so the
        // list stays empty until refreshAlbums runs again, for example on the photo-marked
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hasPermission = PermissionUtil.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!hasPermission) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9);
            }
        }

        if (hasPermission) {
            refreshAlbums();
        }

        // Paired with the unregister call in onDestroy.
        getContext().registerReceiver(photoMarkedReceiver, new IntentFilter("com.lordavia.photo.watermark.action.photomarked"));

    }

    /** 加载相册列表 */
    public void refreshAlbums() {
        // doInBackground runs the MediaStore query off the main thread. onPostExecute then hands
        // the result to publishAlbums on the main thread, where adapter updates must happen.
        TaskRunner.execute(new AsyncTask<Object, Integer, List<AlbumInfo>>() {
            @Override
            protected List<AlbumInfo> doInBackground(Object[] objects) {
                return loadImages();
            }

            @Override
            protected void onPostExecute(List<AlbumInfo> albums) {
                super.onPostExecute(albums);
                publishAlbums(albums);
            }
        });
    }

    /**
     * 显示相册列表
     * @param albums 相册列表
     */
    protected void publishAlbums(List<AlbumInfo> albums) {
        // Puts one ad at index 0 and then one after every listNativeAdInterval albums, with a
        // trailing ad when the count divides evenly. Example: 5 albums with interval 2 gives
        // adSize 2 and inserts at 0, 3 and 6, producing AD a b AD c d AD e. With 0 albums a single
        // ad is inserted. An interval of 0 is skipped, which avoids dividing by zero.
        int listNativeAdInterval = ConfigManager.getListNativeAdInterval();
        if (ConfigManager.isShowAd() && listNativeAdInterval != 0) {
            int adSize = albums.size() / listNativeAdInterval;
            for(int i = 0; i <= adSize; i++) {
                AlbumInfo adInfo = new AlbumInfo();
                adInfo.setKey("_AD_" + (i + 1));
                adInfo.setNativeAd(true);
                // Adding i to the index accounts for the i ads already inserted, so each ad lands
                // after exactly one more interval of albums.
                albums.add(i * listNativeAdInterval + i, adInfo);
            }
        }

        adapter.setItems(albums);
        adapter.notifyDataSetChanged();
        // Passes the list's current pixel width to the adapter together with an empty listener.
        adapter.setItemClickListener(recyclerView.getWidth(), new NativeAdAdapter.OnItemClickListener() {});
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already added to the shared menu, so this screen shows no option items.
        menu.clear();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Undoes the registration made in setupViews.
        getContext().unregisterReceiver(photoMarkedReceiver);
        super.onDestroy();
    }
}
