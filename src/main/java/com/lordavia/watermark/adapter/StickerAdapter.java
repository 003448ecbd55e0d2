/*
 * Sticker grid built on PhotoAdapter that loads each sticker uri into a square cell, fits it
 * inside without cropping, and dims locked stickers under an unlock icon. It replaces the shared
 * photo loader with Picasso.with(context), so sticker requests do not pass through
 * UriRequestHandler.
 */
package com.lordavia.watermark.adapter;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.lordavia.watermark.R;
import com.lordavia.watermark.provider.StickerItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * 贴纸列表 Adapter
 */
public class StickerAdapter extends PhotoAdapter {
    private int cellSize = 0;

    public StickerAdapter(Context context, int height, boolean fadeEnabled) {
        super(context, height, fadeEnabled);
        picasso = Picasso.with(context);
        // Decode size is capped at 160 pixels: a 200-pixel cell decodes at 160 and a 120-pixel
        // cell at 120, while the view keeps the full size.
        this.cellSize = height <= 160 ? height : 160;
    }

    @Override
    public BaseViewHolder newViewHolder(View itemView, int viewType) {
        return new StickerViewHolder(itemView);
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position) {
        StickerViewHolder viewHolder = (StickerViewHolder) holder;

        StickerItem item = getItem(position);
        String imageUri = item.getUri();
        int spacing = 20;
        // Padding is set on every bind, because a recycled view keeps the padding of the sticker
        // it showed before.
        if (item.getPadding() > 0) {
            viewHolder.thumbnail.setPadding(spacing, spacing, spacing, spacing);
        } else {
            viewHolder.thumbnail.setPadding(0, 0, 0, 0);
        }

        viewHolder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize));

        RequestCreator creator = picasso.load(imageUri)
                .resize(cellSize, cellSize)
                .centerInside();
        if (!fadeEnabled) {
            creator.noFade();
        }

        creator.into(viewHolder.thumbnail);

        viewHolder.thumbnail.setAlpha(item.isLocked() ? .5f : 1.0f);
        viewHolder.unlockIcon.setAlpha(item.isLocked() ? .9f : 1.0f);
        viewHolder.unlockIcon.setVisibility(item.isLocked() ? View.VISIBLE : View.GONE);
        viewHolder.pngBadge.setVisibility(View.GONE);
    }

    private final class StickerViewHolder extends PhotoViewHolder {
        View unlockIcon;

        StickerViewHolder(View itemView) {
            super(itemView);
            unlockIcon = findView(R.id.img_unlock);
        }
    }
}
