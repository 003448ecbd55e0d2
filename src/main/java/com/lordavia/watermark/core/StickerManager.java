/*
 * Tracks the stickers on the photo in two maps keyed by the mark's key, one for the views and one
 * for the marks; register, remove and clearAll keep the two in step. The views' map keeps
 * insertion order, so moveToTop reorders by removing and re-adding. Each change of the sticker
 * count reports the new count to the optional listener.
 */
package com.lordavia.watermark.core;

import com.lordavia.watermark.provider.Mark;
import com.lordavia.watermark.widget.StickerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The placed marks and their sticker views, by tag (the mark's key), in drawing order: the last
 * one is on top.
 */
public class StickerManager {
    private final LinkedHashMap<String, StickerView> stickers = new LinkedHashMap<>();
    private final Map<String, Mark> marks = new HashMap<>();
    private OnStickerCountListener countListener;

    public interface OnStickerCountListener {
        void onCountChanged(int count);
    }

    public void setOnStickerCountListener(OnStickerCountListener listener) {
        this.countListener = listener;
    }

    public void register(StickerView stickerView, Mark mark) {
        // Registering a key already present replaces its view and mark but keeps its stacking
        // position, since LinkedHashMap keeps the first insertion place; the listener is still
        // told the count.
        stickers.put(mark.getKey(), stickerView);
        marks.put(mark.getKey(), mark);
        notifyCountChanged();
    }

    public void remove(String tag) {
        marks.remove(tag);
        // The listener hears only when a view was actually removed, so an unknown tag stays
        // silent.
        if (stickers.remove(tag) != null) {
            notifyCountChanged();
        }
    }

    public Mark findMark(String tag) {
        return marks.get(tag);
    }

    public StickerView findSticker(String tag) {
        return stickers.get(tag);
    }

    public boolean contains(Mark mark) {
        return mark != null && marks.containsKey(mark.getKey());
    }

    public int getCount() {
        return stickers.size();
    }

    /**
     * A new list of the sticker views, bottom first; changing it leaves the manager as it is.
     */
    public List<StickerView> getStickers() {
        return new ArrayList<>(stickers.values());
    }

    public void moveToTop(String tag) {
        StickerView stickerView = stickers.remove(tag);
        if (stickerView != null) {
            stickers.put(tag, stickerView);
        }
    }

    public void deselectAll() {
        for (StickerView stickerView : stickers.values()) {
            stickerView.setSelected(false);
        }
    }

    public void clearAll() {
        stickers.clear();
        marks.clear();
        notifyCountChanged();
    }

    private void notifyCountChanged() {
        if (countListener != null) {
            countListener.onCountChanged(stickers.size());
        }
    }
}
