/*
 * Shows the text marks kept in storage as a vertical list and sends each action to the fragment's
 * listener. Tapping a row passes its mark to addMark, the new-text button calls openNewTextMark
 * with 0, and a row's edit button calls editMark with 1. A row's remove button deletes the mark
 * from storage and from the list. setupViews wires every listener and fills the adapter once, so
 * afterwards rows change only through the remove path in onViewClick.
 */
package com.lordavia.watermark.component.edit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.adapter.BaseRecyclerAdapter;
import com.lordavia.watermark.adapter.BaseViewHolder;
import com.lordavia.watermark.adapter.TextMarkAdapter;
import com.lordavia.watermark.provider.TextMark;

/**
 * 文字水印列表: the saved text marks, newest first.
 */
public class TextMarkFragment extends BaseFragment implements BaseRecyclerAdapter.ViewClickListener {
    private RecyclerView recyclerView;
    private TextMarkAdapter adapter;

    public static Fragment newInstance() {
        return new TextMarkFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_text_mark;
    }

    @Override
    @Nullable
    protected void setupViews(Bundle savedInstanceState) {
        getActionBarCompat().setTitle(R.string.text_mark_title);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        recyclerView = findView(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new TextMarkAdapter(getContext(), false);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // With no listener attached, row taps and the new-text button do nothing.
                if (getListener() != null) {
                    getListener().addMark((TextMark) adapter.getItem(position));
                }
            }
        });
        // Edit and remove buttons of a row.
        adapter.setClickListener(this);
        findView(R.id.btn_new_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().openNewTextMark(0);
                }
            }
        });

        // The list is read from storage only here; marks saved elsewhere show up only when the
        // views are set up again.
        adapter.setItems(getStorage().getTextMarks());
        adapter.notifyDataSetChanged();
        getAnalyticsTracker().trackScreen("文字水印");
    }

    @Override
    public void onViewClick(View view) {
        // The clicked view is a button inside a row, so the row is found by walking up to its
        // RecyclerView child; a view outside any row, or a row already being removed, gives
        // NO_POSITION and the click is dropped.
        View itemView = recyclerView.findContainingItemView(view);
        int position = itemView == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(itemView);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        TextMark mark = adapter.getItem(position);
        if (view.getId() == R.id.img_remove) {
            // Storage is updated first, and the adapter item is removed before notifyItemRemoved,
            // so the count the adapter reports already matches the removal animation.
            getStorage().deleteMark(mark);
            adapter.removeItem(position);
            adapter.notifyItemRemoved(position);
            // Rows below shift up; rebinding them renews the positions their click listeners hold.
            adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
        } else if (view.getId() == R.id.img_edit && getListener() != null) {
            // Request code 1: a saved mark that is not on the photo, so saving places it.
            getListener().editMark(mark, 1);
        }
    }
}
