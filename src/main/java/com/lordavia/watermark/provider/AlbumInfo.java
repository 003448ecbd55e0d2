package com.lordavia.watermark.provider;

/**
 * A photo folder: its name, its directory path, its cover photo and how many photos it holds.
 * An ad row of the album list is an AlbumInfo with nativeAd set.
 */
public class AlbumInfo extends MediaItem {
    private PhotoItem cover;
    private int count;

    public PhotoItem getCover() {
        return cover;
    }

    public void setCover(PhotoItem cover) {
        this.cover = cover;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
