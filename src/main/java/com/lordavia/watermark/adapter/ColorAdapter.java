/*
 * Fixed picker of eight cells: cell 0 shows the current fill color, cells 1 to 7 show stroke-width
 * dots, and one cell is marked selected.
 */
package com.lordavia.watermark.adapter;

import android.graphics.Color;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.widget.DotView;

public class ColorAdapter extends BaseRecyclerAdapter {

    private int color = Color.RED;
    /**
     * -1 means nothing chosen yet; getSelectedIndex reports that as 0, so the color cell then
     * shows as selected.
     */
    protected int selectedIndex = -1;

    @Override
    public int getViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public BaseViewHolder newViewHolder(View itemView, int viewType) {
        return new BaseViewHolder(itemView);
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position) {
        if (getViewType(position) == 0) {
            // 填充颜色
            View colorView = holder.itemView.findViewById(R.id.item_color);
            colorView.setBackgroundColor(color);
        } else {
            if (holder.itemView instanceof DotView) {
                ((DotView) holder.itemView).setStrokeWidth(getStrokeWidth(position));
            }
        }
        holder.itemView.setSelected(position == getSelectedIndex());
    }

    @Override
    public int[] getLayoutIds() {
        return new int[] { R.layout.item_color, R.layout.item_dot };
    }

    public int getColor() {
        return color;
    }

    public int getSelectedIndex() {
        return selectedIndex == -1 ? 0 : selectedIndex;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Widths grow by 5 from 2: position 1 gives 2, position 3 gives (3-1)*5+2 = 12, and position 7
     * gives 32.
     */
    public int getStrokeWidth(int position) {
        return (position - 1) * 5 + 2;
    }

    /**
     * Both the old and the new cell are redrawn so only one looks selected. The old one is read
     * through getSelectedIndex, so leaving the unset state refreshes cell 0.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex != this.selectedIndex) {
            int lastSelectedIndex = getSelectedIndex();
            this.selectedIndex = selectedIndex;
            notifyItemChanged(lastSelectedIndex);
            notifyItemChanged(this.selectedIndex);
        }
    }

    /**
     * The count ignores items; all eight cells come from the two layouts by view type.
     */
    @Override
    public int getItemCount() {
        return 8;
    }
}
