/*
 * Shows the stickers passed in its arguments as a four-column grid and turns a tap into a
 * watermark. An unlocked sticker becomes an ImageMark built from its URI; that mark is handed to
 * the listener and stored as recently used. A locked sticker opens an ad dialog for that URI
 * instead. The parent picker calls refreshSticker after an unlock so the matching cell is redrawn.
 */
package com.lordavia.watermark.component.edit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordavia.watermark.R;
import com.lordavia.watermark.adapter.BaseViewHolder;
import com.lordavia.watermark.adapter.StickerAdapter;
import com.lordavia.watermark.provider.ImageMark;
import com.lordavia.watermark.provider.StickerItem;
import com.lordavia.watermark.util.ScreenUtils;
import com.lordavia.watermark.widget.GridSpacingDecoration;

import java.util.ArrayList;

/**
 * 贴纸水印选择列表.
 */
public class StickerListFragment extends BaseFragment {

    private RecyclerView stickerList;
    private StickerAdapter stickerAdapter;

    public static final Fragment newInstance(ArrayList<StickerItem> stickers, int version) {
        Fragment fragment = new StickerListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("data", stickers);
        args.putInt("sticker_version", version);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_list;
    }

    @Override
    @Nullable
    protected void setupViews(Bundle savedInstanceState) {
        stickerList = findView(R.id.list1);

        // Item width matches the four columns: a 1080-pixel screen gives 270-pixel cells.
        int itemWidth = ScreenUtils.getScreenWidth(getActivity()) / 4;
        stickerList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        stickerAdapter = new StickerAdapter(getContext(), itemWidth, false);
        stickerList.setAdapter(stickerAdapter);
        stickerList.addItemDecoration(new GridSpacingDecoration(4, 10, false));

        stickerAdapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Without a listener there is nothing to receive a mark, so taps are ignored.
                if(getListener() != null) {
                    StickerItem item = stickerAdapter.getItem(position);
                    if(!item.isLocked()) { // 不需要解锁
                         applySticker(position);
                    } else { // 需要解锁
                         AdDialogFragment.newInstance(2, item.getUri())
                                  .show(getActivity().getSupportFragmentManager(), "ScreenAdDialogFragment");
                    }
               }
            }
        });

        // Stickers arrive only through the arguments; without them the grid stays empty.
        ArrayList<StickerItem> list = getArguments().getParcelableArrayList("data");

        if(list != null) {
            stickerAdapter.setItems(list);
            stickerAdapter.notifyDataSetChanged();
        }
    }

    // 应用Sticker水印
    private void applySticker(int position) {
        String uri = ((StickerItem)stickerAdapter.getItem(position)).getUri();
        ImageMark watermark = new ImageMark();
        watermark.setPath(uri);
        getListener().addMark(watermark);
        getStorage().saveRecent(watermark); // 保存最近使用的水印
    }

    // 刷新列表某个贴纸的状态
    public void refreshSticker(int position, String uri) {
        // The position must be in range and still hold the same URI. A stale position or a changed
        // list leaves every item untouched.
        if(position < stickerAdapter.getItemCount()) {
            StickerItem itemToUnlock = stickerAdapter.getItem(position);
            if(itemToUnlock.getUri().equals(uri)) {
                itemToUnlock.setLocked(false);
                stickerAdapter.notifyItemChanged(position);
            }
        }
    }
}
