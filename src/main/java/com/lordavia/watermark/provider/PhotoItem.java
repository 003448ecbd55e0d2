package com.lordavia.watermark.provider;

import android.net.Uri;

/**
 * A photo of the media store (id, file URI as path, orientation, size in bytes), or a file with
 * no media store id, such as a saved signature.
 */
public class PhotoItem extends MediaItem {
    /**
     * Scheme of the thumbnail URI that getUri gives, handled by common.UriRequestHandler:
     * thumbnail://&lt;id&gt;/&lt;file path&gt;?orientation=&lt;degrees&gt;.
     */
    public static final String THUMBNAIL_SCHEME = "thumbnail";

    private int orientation;
    private long size;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The thumbnail URI of a media store photo; an item without a media store id gives its path.
     * The path is "file://" and the file's path as it is, not encoded, so it is cut rather than
     * parsed ("#" or "?" may be in a file name).
     */
    public String getUri() {
        if (getId() <= 0 || getPath() == null) {
            return getPath();
        }
        return new Uri.Builder().scheme(THUMBNAIL_SCHEME)
                .authority(String.valueOf(getId()))
                .path(getPath().startsWith("file://") ? getPath().substring(7) : getPath())
                .appendQueryParameter("orientation", String.valueOf(orientation))
                .build().toString();
    }
}
