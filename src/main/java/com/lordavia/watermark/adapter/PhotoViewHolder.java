/*
 * Holder for photo rows that looks up the thumbnail, check icon, PNG badge and delete button once.
 * An id missing from the inflated layout leaves its field null.
 */
package com.lordavia.watermark.adapter;

import android.view.View;
import android.widget.ImageView;

import com.lordavia.watermark.R;

public class PhotoViewHolder extends BaseViewHolder {
    public ImageView thumbnail;
    public View checkedIcon;
    public View pngBadge;
    public View deleteButton;

    public PhotoViewHolder(View itemView) {
        super(itemView);

        thumbnail = findView(R.id.thumbnail);
        checkedIcon = findView(R.id.img_checked);
        pngBadge = findView(R.id.tv_png);
        deleteButton = findView(R.id.img_delete);
    }
}
