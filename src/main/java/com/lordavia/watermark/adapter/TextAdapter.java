/*
 * List of plain strings in one layout: each row's root view gets the string when it is a TextView
 * and is otherwise left untouched.
 */
package com.lordavia.watermark.adapter;

import android.view.View;
import android.widget.TextView;

import com.lordavia.watermark.R;

public class TextAdapter extends BaseRecyclerAdapter {

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    public BaseViewHolder newViewHolder(View itemView, int viewType) {
        return new BaseViewHolder(itemView);
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position) {
        // Items must be strings; any other type throws ClassCastException here, which bindHolder
        // prints and swallows.
        String text = getItem(position);
        if (holder.itemView instanceof TextView) {
            ((TextView) holder.itemView).setText(text);
        }
    }

    @Override
    public int[] getLayoutIds() {
        return new int[]{ R.layout.item_text };
    }

}
