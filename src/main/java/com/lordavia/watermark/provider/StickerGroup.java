package com.lordavia.watermark.provider;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of stickers, one tab of the sticker picker. The groups are listed in the asset
 * DATA_FILE; a group's files lie in assets/&lt;name&gt;/ and are loaded as
 * file:///android_asset/&lt;name&gt;/&lt;file&gt;.
 */
public class StickerGroup {
    private static final String DATA_FILE = "stickers.json";
    private static final String ASSET_URI = "file:///android_asset/";

    private String name;
    private int version;
    private boolean locked;
    private String thumbnail;
    private List<StickerItem> stickers = new ArrayList<>();

    /**
     * Reads the groups from the data file, in file order. Each call reads afresh, so the lock
     * flags start from the data. A group marked locked has all its stickers locked. An unreadable
     * file gives an empty list.
     */
    public static List<StickerGroup> loadAll(Context context) {
        List<StickerGroup> groups = new ArrayList<>();
        Reader reader = null;
        try {
            reader = new InputStreamReader(context.getAssets().open(DATA_FILE), "UTF-8");
            Entry[] entries = new Gson().fromJson(reader, Entry[].class);
            for (Entry entry : entries) {
                StickerGroup group = new StickerGroup();
                String folder = ASSET_URI + entry.name + "/";
                group.setName(entry.name);
                group.version = entry.version;
                group.setLocked(entry.locked);
                group.setThumbnail(folder + entry.thumbnail);
                for (String file : entry.stickers) {
                    group.stickers.add(new StickerItem(folder + file, entry.locked));
                }
                groups.add(group);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return groups;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public List<StickerItem> getStickers() {
        return stickers;
    }

    public void setStickers(List<StickerItem> stickers) {
        this.stickers = stickers;
    }

    /**
     * One group as written in the data file: the stickers and thumbnail are file names.
     */
    private static final class Entry {
        String name;
        int version;
        boolean locked;
        String thumbnail;
        String[] stickers;
    }
}
