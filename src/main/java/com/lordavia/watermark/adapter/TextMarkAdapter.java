/*
 * List of TextMark rows that shows each mark's text in its typeface, with remove, edit and color
 * controls. Compact mode centers the label without padding and hides the color swatch. Taps on
 * remove and on edit go through one handler to the ViewClickListener, so the receiver tells them
 * apart by the clicked view.
 */
package com.lordavia.watermark.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lordavia.watermark.R;
import com.lordavia.watermark.provider.TextMark;

public class TextMarkAdapter extends BaseRecyclerAdapter {
    private Context context;
    private boolean compact = false;
    private View.OnClickListener itemClickHandler;

    public TextMarkAdapter(Context context, boolean compact) {
        super();
        this.context = context;
        this.compact = compact;
        // Built once so that every row shares it. It reads clickListener at tap time, so a
        // listener set later still gets the taps.
        this.itemClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onViewClick(view);
                }
            }
        };
    }

    @Override
    public int getViewType(int position) {
        return 0;
    }

    @Override
    public BaseViewHolder newViewHolder(View itemView, int viewType) {
        return new TextMarkViewHolder(itemView);
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position) {
        TextMarkViewHolder viewHolder = (TextMarkViewHolder) holder;
        viewHolder.removeButton.setOnClickListener(itemClickHandler);
        viewHolder.editButton.setOnClickListener(itemClickHandler);

        TextView label = viewHolder.label;
        // Compact layout settings are applied on every bind. In non-compact mode, padding and
        // gravity stay as the layout defines them.
        if (compact) {
            label.setPadding(0, 0, 0, 0);
            label.setGravity(Gravity.CENTER);
        }

        TextMark textMark = getItem(position);
        label.setText(textMark.getText());
        if (!compact) {
            viewHolder.colorButton.setBackgroundColor(textMark.getTextColor());
        }
        label.setTypeface(TextMark.getTypeface(context, textMark.getTextFacePath()));
        viewHolder.colorButton.setVisibility(compact ? View.GONE : View.VISIBLE);
        viewHolder.removeButton.setVisibility(textMark.isDeletable() ? View.VISIBLE : View.GONE);
        viewHolder.editButton.setVisibility(textMark.isEditable() ? View.VISIBLE : View.GONE);
        ((View) viewHolder.colorButton.getParent()).setVisibility(textMark.isEditable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int[] getLayoutIds() {
        return new int[]{ R.layout.item_text_mark_edit };
    }

    final class TextMarkViewHolder extends BaseViewHolder {
        TextView label;
        View removeButton;
        View editButton;
        View colorButton;

        public TextMarkViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_text);
            removeButton = itemView.findViewById(R.id.img_remove);
            editButton = itemView.findViewById(R.id.img_edit);
            colorButton = itemView.findViewById(R.id.img_text_color);
        }
    }

}
