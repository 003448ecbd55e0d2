package com.lordavia.watermark.provider;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image watermark: a sticker, a photo or a signature. It renders its bitmap, which stays null
 * until the image is loaded from path. left and top place it in the sticker area, 0 meaning
 * centred.
 */
public class ImageMark extends Mark {
    private Bitmap bitmap;
    private String path;
    private float left;
    private float top;

    public ImageMark() {
    }

    public ImageMark(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * An image loaded from a path is coded by that path, so reusing a sticker finds its recent
     * row again.
     */
    @Override
    public String getCode() {
        return path != null ? path : super.getCode();
    }

    @Override
    public int getMarkType() {
        return 1;
    }

    @Override
    public Bitmap render(Context context) {
        return bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }
}
