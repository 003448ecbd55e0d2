/*
 * List of FontItem rows that shows each font's name in its own typeface, with a check mark on one
 * selected row. selectFont chooses the row by font name, setSelectedPosition chooses it by index,
 * and getSelectedFont reads the choice back.
 */
package com.lordavia.watermark.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lordavia.watermark.R;
import com.lordavia.watermark.common.font.FontItem;
import com.lordavia.watermark.provider.TextMark;

public class FontAdapter extends BaseRecyclerAdapter {
    /**
     * -1 means no row is selected; getSelectedFont then returns null.
     */
    private int selectedPosition = -1;

    private Context context;

    public FontAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    public BaseViewHolder newViewHolder(View itemView, int viewType) {
        return new FontViewHolder(itemView);
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position) {
        FontItem font = getItem(position);
        FontViewHolder fontHolder = (FontViewHolder) holder;

        fontHolder.label.setText(font.name);
        fontHolder.checkedIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);

        Typeface typeface = TextMark.getTypeface(context, font.fontName);
        fontHolder.label.setTypeface(typeface);
    }

    /**
     * A null or empty name selects the row whose display name is sans-serif; any other name
     * selects the first row whose fontName matches. If nothing matches, the earlier selection
     * stays. Only the selected row is notified.
     */
    public void selectFont(String fontName) {
        boolean isDefaultFont = TextUtils.isEmpty(fontName);
        for (int i = 0; i < getItemCount(); i++) {
            FontItem font = getItem(i);
            if (isDefaultFont && "sans-serif".equals(font.name)) {
                selectedPosition = i;
                break;
            } else if (!isDefaultFont && fontName.equals(font.fontName)) {
                selectedPosition = i;
                break;
            }
        }
        // The range check skips the notify when nothing has ever been selected.
        if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public int[] getLayoutIds() {
        return new int[]{ R.layout.item_font };
    }

    public String getSelectedFont() {
        return selectedPosition < 0 ? null : ((FontItem) getItem(selectedPosition)).fontName;
    }

    /**
     * The new row is always refreshed. The old row is refreshed too when it differs and was set,
     * so the check mark moves.
     */
    public void setSelectedPosition(int selectedPosition) {
        int oldPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(selectedPosition);
        if (oldPosition != selectedPosition && oldPosition != -1) {
            notifyItemChanged(oldPosition);
        }
    }

    final class FontViewHolder extends BaseViewHolder {
        TextView label;
        View checkedIcon;

        public FontViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_text);
            checkedIcon = itemView.findViewById(R.id.img_checked);
        }
    }

}
