/*
 * Photo list for signature images that reuses PhotoAdapter binding, then pads each thumbnail,
 * hides the PNG badge and shows a delete button on every row.
 */
package com.lordavia.watermark.adapter;

import android.content.Context;
import android.view.View;

import com.lordavia.watermark.R;

/**
 * 签名图片列表，每项带删除按钮
 */
public class PhotoSignatureAdapter extends PhotoAdapter {

    public PhotoSignatureAdapter(Context context, int width) {
        super(context, width);
    }

    /**
     * One listener shared by all rows forwards delete taps to the ViewClickListener. The row is
     * stored on the button under tag_position, so the receiver can find it from the clicked view.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onViewClick(view);
            }
        }
    };

    @Override
    public void bindItem(BaseViewHolder holder, int position) {
        // Runs the base bind first, so the settings after it override the badge visibility the
        // base bind set.
        super.bindItem(holder, position);

        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        viewHolder.thumbnail.setPadding(10, 10, 10, 10);

        viewHolder.deleteButton.setVisibility(View.VISIBLE);
        viewHolder.deleteButton.setTag(R.id.tag_position, position);
        viewHolder.deleteButton.setOnClickListener(deleteClickListener);
        viewHolder.pngBadge.setVisibility(View.GONE);
    }

    @Override
    public int[] getLayoutIds() {
        return new int[]{R.layout.item_photo_signature};
    }



}
