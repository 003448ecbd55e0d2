package com.lordavia.watermark.provider;

/**
 * An item of the photo and sticker lists. path is a URI string, such as "file:///sdcard/a.jpg";
 * id is the media store's _ID, 0 when the item has none.
 */
public class MediaItem extends ListItem {
    private long id;
    private String name;
    private String path;
    private String thumbnail;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
