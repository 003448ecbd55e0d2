/*
 * Grid adapter that loads media thumbnails with Picasso into square cells of a fixed size and can
 * mark rows in selection mode. Photos are loaded either by file path or by uri; other media are
 * loaded by path. Selection is a set of positions: toggleSelection edits it, bindItem shows the
 * check icon from it, and removeSelected drops those items from the list. None of the selection
 * methods notify the RecyclerView, so callers refresh it after changing the selection.
 */
package com.lordavia.watermark.adapter;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.lordavia.watermark.R;
import com.lordavia.watermark.common.UriRequestHandler;
import com.lordavia.watermark.provider.MediaItem;
import com.lordavia.watermark.provider.PhotoItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoAdapter extends BaseRecyclerAdapter {
    /**
     * Pixel edge of each square cell; it sets both the view size and the decode size.
     */
    protected int thumbnailSize = 0;
    protected Picasso picasso;
    /** One for every photo grid: opening a grid again starts no new threads or cache. */
    private static Picasso sharedPicasso;
    /**
     * When false, noFade makes images appear at once instead of fading in.
     */
    protected boolean fadeEnabled = true;

    /**
     * Holds list indexes, not items, so the set goes stale if the list changes other than through
     * removeSelected.
     */
    protected Set<Integer> selectedPositions = new HashSet<>();
    private boolean selectionMode = false;

    public PhotoAdapter(Context context, int size) {
        super();

        this.thumbnailSize = size;
        if (sharedPicasso == null) {
            // The listener holds no adapter, so the shared instance keeps no screen alive.
            sharedPicasso = new Picasso.Builder(context)
                    .listener((p, uri, e) -> e.printStackTrace())
                    .addRequestHandler(new UriRequestHandler(context))
                    .build();
        }
        this.picasso = sharedPicasso;
    }

    public PhotoAdapter(Context context, int size, boolean fadeEnabled) {
        this(context, size);
        this.fadeEnabled = fadeEnabled;
    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    public BaseViewHolder newViewHolder(View itemView, int viewType) {
        return new PhotoViewHolder(itemView);
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position) {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;

        RequestCreator creator;
        MediaItem mediaItem = getItem(position);
        if (mediaItem instanceof PhotoItem) {
            PhotoItem photoItem = (PhotoItem) mediaItem;
            String photoPath = photoItem.getPath();
            // The extension keeps its dot and is compared ignoring case, so "/x/y.GIF" counts as a
            // GIF. A path with no dot is compared whole.
            String fileFormat = photoPath.substring(Math.max(0, photoPath.lastIndexOf(".")));
            boolean isPNG = fileFormat.equalsIgnoreCase(".png");
            boolean isGIF = fileFormat.equalsIgnoreCase(".gif");
            // png 和 gif 且小于 400KB 时按路径加载，否则按 uri 加载
            if ((isPNG || isGIF) && photoItem.getSize() > 0 && photoItem.getSize() < 1024 * 400) {
                creator = picasso.load(photoItem.getPath());
            } else {
                creator = picasso.load(photoItem.getUri());
            }
            viewHolder.pngBadge.setVisibility(isPNG ? View.VISIBLE : View.GONE);
        } else {
            creator = picasso.load(mediaItem.getPath());
        }

        // The cast requires the thumbnail's parent to be a RelativeLayout. Setting the params
        // again applies the new size to a recycled view.
        RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams)
                viewHolder.thumbnail.getLayoutParams();
        imageViewLayoutParams.width = thumbnailSize;
        imageViewLayoutParams.height = thumbnailSize;
        viewHolder.thumbnail.setLayoutParams(imageViewLayoutParams);

        creator
                .resize(thumbnailSize, thumbnailSize)
                .centerCrop();
        if (!fadeEnabled) {
            creator.noFade();
        }
        creator.into(viewHolder.thumbnail);
        // The check icon shows only in selection mode, and only when this position is in the set.
        viewHolder.checkedIcon.setVisibility(isSelectionMode()
                && selectedPositions.contains(position) ? View.VISIBLE : View.GONE);
    }

    /**
     * Turning the mode off clears the selection; turning it on keeps whatever set exists.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!isSelectionMode()) {
            selectedPositions.clear();
        }
    }

    public int[] getLayoutIds() {
        return new int[]{R.layout.item_photo};
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public <T> List<T> getSelectedItems() {
        List<T> items = new ArrayList<>();
        // A HashSet has no guaranteed order, so the returned items may not follow list order.
        Integer[] positions = selectedPositions.toArray(new Integer[selectedPositions.size()]);
        for (Integer position : positions) {
            items.add(getItem(position));
        }
        return items;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            // The int is boxed, so this is Set.remove(Object), which removes the position value.
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
    }

    public void removeSelected() {
        List<Integer> positions = new ArrayList<>();
        positions.addAll(selectedPositions);
        // Removals run in ascending order, and each one shifts later indexes down by one;
        // subtracting removedCount corrects for this. Selecting 2 and 5 removes index 2, then
        // index 4, which then holds the item that was at 5.
        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs - rhs;
            }
        });

        int removedCount = 0;
        for (int pos : positions) {
            removeItem(pos - removedCount);
            removedCount++;
        }
        selectedPositions.clear();
    }
}
