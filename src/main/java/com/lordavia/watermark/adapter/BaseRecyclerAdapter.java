/*
 * Base RecyclerView adapter that keeps its rows in one untyped list and leaves view types,
 * layouts, holder creation and binding to subclasses. RecyclerView asks for a type through
 * getViewType. createHolder then inflates the layout chosen from getLayoutIds for that type and
 * wraps it with newViewHolder. bindHolder calls bindItem, then attaches the stored item click and
 * long-click listeners with the row's position. setItems and removeItem change the list without
 * notifying the RecyclerView, so callers send the notify calls themselves.
 */
package com.lordavia.watermark.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter {
    protected ArrayList items = new ArrayList();

    protected BaseViewHolder.OnItemClickListener itemClickListener;
    protected BaseViewHolder.OnItemLongClickListener itemLongClickListener;

    protected ViewClickListener clickListener;

    public BaseRecyclerAdapter() {
    }

    public abstract int getViewType(int position);

    public abstract BaseViewHolder newViewHolder(View itemView, int viewType);

    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        return createHolder(parent, viewType);
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        // With a single layout id, every view type uses it. With more ids, the view type is the
        // array index, so types must run from 0 to length minus 1. A negative type, or a null or
        // empty array, returns a null holder.
        if (viewType >= 0 && getLayoutIds() != null) {
            int[] layoutIds = getLayoutIds();
            if (layoutIds.length >= 1) {
                int layoutId = layoutIds.length == 1 ? layoutIds[0] : layoutIds[viewType];
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(layoutId, parent, false);
                holder = newViewHolder(itemView, viewType);
            }
        }
        return holder;
    }

    public void setClickListener(ViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemClickListener(BaseViewHolder.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public abstract void bindItem(BaseViewHolder holder, int position);

    public void setItems(List items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Unchecked cast: the caller's expected type decides T, so a mismatch throws
     * ClassCastException only where the result is used.
     */
    public <T> T getItem(int position) {
        return (T) items.get(position);
    }

    public void bindHolder(BaseViewHolder holder, int position) {
        // Any exception from binding is printed and swallowed, so one bad row leaves that holder
        // partly bound instead of stopping the whole list; its listeners are then not reattached.
        try {
            bindItem(holder, position);
            holder.setClickListener(itemClickListener, position);
            holder.setLongClickListener(itemLongClickListener, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public abstract int[] getLayoutIds();

    public interface ViewClickListener {
        void onViewClick(View view);
    }

}
