package com.lordavia.watermark.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.watermark.R;
import com.lordavia.watermark.ad.NativeAdAdapter;
import com.lordavia.watermark.common.UriRequestHandler;
import com.lordavia.watermark.provider.AlbumInfo;
import com.lordavia.watermark.provider.PhotoItem;
import com.lordavia.watermark.util.FileNameUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Album list that mixes native ad rows with album rows. View type 1 gets the ad holder and every
 * other type gets the album holder.
 */
public class AlbumAdapter extends NativeAdAdapter {
    private static Picasso picasso;
    private int thumbnailSize = 0;

    public AlbumAdapter(Context context) {
        super(context);
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);

        // One Picasso, with UriRequestHandler added so uri loads go through that handler, serves
        // every album list: opening the list again starts no new threads or cache. Load failures
        // are only printed to the log; the listener holds no adapter.
        if (picasso == null) {
            picasso = new Picasso.Builder(context)
                    .listener((p, uri, e) -> e.printStackTrace())
                    .addRequestHandler(new UriRequestHandler(context))
                    .build();
        }
    }

    @Override
    public BaseViewHolder newViewHolder(View itemView, int viewType) {
        return viewType == 1 ? new NativeAdViewHolder(itemView) : new AlbumViewHolder(itemView);
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position) {
        AlbumInfo albumInfo = getItem(position);
        if (albumInfo.isNativeAd()) {
            bindNativeAd(holder, albumInfo);
        } else {
            AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
            albumHolder.title.setText(albumInfo.getName());
            String countText = FileNameUtils.formatCount(albumInfo.getCount());
            PhotoItem coverItem = albumInfo.getCover();

            // png 和 gif 且小于 400KB 时按路径加载，否则按 uri 加载
            String photoPath = coverItem.getPath();
            // The extension keeps its dot and is compared ignoring case, so "/a/b.PNG" gives
            // ".PNG" and still counts as a PNG. A path with no dot is compared whole.
            String fileFormat = photoPath.substring(Math.max(0, photoPath.lastIndexOf(".")));
            boolean isPNG = fileFormat.equalsIgnoreCase(".png");
            boolean isGIF = fileFormat.equalsIgnoreCase(".gif");
            RequestCreator creator;
            // The limit is 1024 * 400 = 409600 bytes. A size of 0 always loads by uri.
            if ((isPNG || isGIF) && coverItem.getSize() > 0 && coverItem.getSize() < 1024 * 400) {
                creator = picasso.load(coverItem.getPath());
            } else {
                creator = picasso.load(coverItem.getUri());
            }
            // Set on every bind because holders are recycled, so a badge from an earlier PNG cover
            // must be hidden again.
            albumHolder.pngBadge.setVisibility(isPNG ? View.VISIBLE : View.GONE);
            creator.fit()
                    .error(R.drawable.photo_blank)
                    .centerCrop()
                    .into(albumHolder.thumbnail);

            albumHolder.subtitle.setText(countText);
            albumHolder.subtitle.setVisibility(TextUtils.isEmpty(countText) ? View.GONE : View.VISIBLE);

            // Only an album named exactly "WaterMark" gets the accent color. The color is reset in
            // the other branch because holders are recycled.
            int colorResId = "WaterMark".equals(albumInfo.getName()) ? R.color.colorAccent : R.color.text_secondary_dark;
            albumHolder.title.setTextColor(ContextCompat.getColor(context, colorResId));
        }
    }

    @Override
    public int[] getLayoutIds() {
        // The order must match the view types: index 0 is the album row and index 1 is the ad row.
        return new int[]{R.layout.item_album, R.layout.item_native_ad};
    }

    final class AlbumViewHolder extends BaseViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView subtitle;
        View pngBadge;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            thumbnail = findView(R.id.thumbnail);
            title = findView(R.id.title);
            subtitle = findView(R.id.subtitle);
            pngBadge = findView(R.id.tv_png);
        }
    }

}
