package com.lordavia.watermark.provider;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.UUID;

/**
 * A watermark placed on the photo. The key is unique per mark and tags its sticker view; the
 * code identifies the mark in the database (t_text_mark, t_recent).
 */
public abstract class Mark {
    private final String key = UUID.randomUUID().toString();
    private String code = UUID.randomUUID().toString();
    private boolean allowEdit = true;
    private boolean disableController = false;

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public boolean isDisableController() {
        return disableController;
    }

    /**
     * 0 for a text mark, 1 for an image mark (the mark_type column of t_recent).
     */
    public abstract int getMarkType();

    /**
     * Draws the mark into a new bitmap, or gives null when there is nothing to draw yet.
     */
    public abstract Bitmap render(Context context);
}
