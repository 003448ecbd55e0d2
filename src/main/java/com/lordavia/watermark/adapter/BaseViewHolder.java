/*
 * View holder base that finds child views by id and wires whole-row click and long-click
 * callbacks, which report the position given when they were set.
 */
package com.lordavia.watermark.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder  {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Unchecked cast to whatever view type the caller assigns; an id absent from the row gives
     * null.
     */
    protected <V extends View> V findView(int id) {
        return (V) itemView.findViewById(id);
    }

    /**
     * The position is captured when the listener is set, so it holds only until the row is
     * rebound. Passing null clears a listener left on a recycled row.
     */
    public void setClickListener(final OnItemClickListener listener, final int position) {
        if (listener == null) {
            itemView.setOnClickListener(null);
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });
        }
    }

    public void setLongClickListener(final OnItemLongClickListener listener, final int position) {
        if (listener == null) {
            itemView.setOnLongClickListener(null);
        } else {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onItemLongClick(v, position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

}
