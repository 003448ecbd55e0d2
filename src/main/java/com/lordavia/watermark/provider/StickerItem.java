/*
 * Describes one sticker image by its URI, with lock flags, and implements Parcelable so it can
 * pass through a Bundle or an Intent.
 */
package com.lordavia.watermark.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker image, by URI, such as "file:///android_asset/shapes/circle.png".
 */
public class StickerItem implements Parcelable {
    private String uri;
    private boolean locked;
    private boolean pendingUnlock;
    private int padding;

    public StickerItem(String uri, boolean locked) {
        this.uri = uri;
        this.locked = locked;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; adding a field means changing
     * both, or later values are read from the wrong place.
     */
    protected StickerItem(Parcel in) {
        uri = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        locked = in.readByte() != 0;
        pendingUnlock = in.readByte() != 0;
        padding = in.readInt();
    }

    public String getUri() {
        return uri;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isPendingUnlock() {
        return pendingUnlock;
    }

    public void setPendingUnlock(boolean pendingUnlock) {
        this.pendingUnlock = pendingUnlock;
    }

    public int getPadding() {
        return padding;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (pendingUnlock ? 1 : 0));
        dest.writeInt(padding);
    }

    /**
     * Android finds this factory by the name CREATOR when it rebuilds items, including arrays of
     * them.
     */
    public static final Creator<StickerItem> CREATOR = new Creator<StickerItem>() {
        @Override
        public StickerItem createFromParcel(Parcel in) {
            return new StickerItem(in);
        }

        @Override
        public StickerItem[] newArray(int size) {
            return new StickerItem[size];
        }
    };
}
