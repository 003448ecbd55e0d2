/*
 * Edits a text mark's text, size, colour and font on one screen. newInstance keeps the caller's
 * mark and whether it is already placed. setupViews fills the inputs from it, or from a new empty
 * mark when none was given. The colour comes back through setTextColor after ColorPickerActivity.
 * save writes the inputs into the same mark object, stores it with getStorage().saveTextMark,
 * hides the keyboard, and passes it to the listener: updateMark for a placed mark, addMark
 * otherwise.
 */
package com.lordavia.watermark.component.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.watermark.R;
import com.lordavia.watermark.adapter.BaseViewHolder;
import com.lordavia.watermark.adapter.FontAdapter;
import com.lordavia.watermark.common.font.FontItem;
import com.lordavia.watermark.component.ColorPickerActivity;
import com.lordavia.watermark.provider.TextMark;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑文字水印: text, font, size and colour of a new, saved or placed text mark.
 */
public class TextMarkEditFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The size range is 10 to 120. The seek bar holds the size minus MIN_TEXT_SIZE, so its
     * progress runs from 0 to 110.
     */
    private static final int MIN_TEXT_SIZE = 10;
    private static final int MAX_TEXT_SIZE = 120;
    /**
     * The system font families; "sans-serif" is the default that FontAdapter selects for an empty
     * name.
     */
    private static final String[] FONT_NAMES = {"sans-serif", "serif", "monospace"};

    /**
     * The mark being edited: the caller's own instance (a placed sticker is updated in place), or a
     * new one.
     */
    private TextMark textMark;
    /**
     * True when the caller gave a mark with request code 0 (EditFragment's edit of a placed
     * sticker).
     */
    private boolean placed;
    /**
     * Holds the chosen colour until save, starting from the mark's colour.
     */
    private int textColor;
    private EditText textInput;
    private SeekBar sizeBar;
    private TextView sizeText;
    private View colorButton;
    private FontAdapter fontAdapter;

    /**
     * A null mark opens the editor empty. Request code 0 with a mark means the mark is on the photo.
     */
    public static Fragment newInstance(TextMark mark, int requestCode) {
        TextMarkEditFragment fragment = new TextMarkEditFragment();
        // The mark is held by reference, so save changes the caller's own object.
        fragment.textMark = mark;
        // A null mark is never placed, so its save goes to addMark.
        fragment.placed = mark != null && requestCode == 0;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_text_mark_edit;
    }

    @Override
    @Nullable
    protected void setupViews(Bundle savedInstanceState) {
        getActionBarCompat().setTitle(R.string.text_mark_edit_title);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        if (textMark == null) {
            textMark = new TextMark();
        }

        textInput = findView(R.id.et_text);
        sizeText = findView(R.id.tv_text_size);
        sizeBar = findView(R.id.sb_text_size);
        colorButton = findView(R.id.btn_text_color);
        colorButton.setOnClickListener(this);
        findView(R.id.action_save).setOnClickListener(this);

        textInput.setText(textMark.getText());
        sizeBar.setMax(MAX_TEXT_SIZE - MIN_TEXT_SIZE);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the real size, not the bar's offset progress.
                sizeText.setText(getString(R.string.text_mark_size, MIN_TEXT_SIZE + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // For example, size 36 gives progress 26. The cast drops fractions, and ProgressBar clamps
        // sizes outside the range, so 8 shows as 10.
        sizeBar.setProgress((int) textMark.getTextSize() - MIN_TEXT_SIZE);
        // Set explicitly because setProgress fires no change when the progress does not move, as
        // with size 10 on a fresh bar.
        sizeText.setText(getString(R.string.text_mark_size, MIN_TEXT_SIZE + sizeBar.getProgress()));
        // Needs colorButton, which is found above.
        setTextColor(textMark.getTextColor());

        List<FontItem> fonts = new ArrayList<>();
        // Each entry's shown name and font name are the same family string.
        for (String name : FONT_NAMES) {
            FontItem font = new FontItem();
            font.name = name;
            font.fontName = name;
            fonts.add(font);
        }
        fontAdapter = new FontAdapter(getContext());
        fontAdapter.setItems(fonts);
        fontAdapter.setItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                fontAdapter.setSelectedPosition(position);
                // The input previews the chosen font at once.
                textInput.setTypeface(TextMark.getTypeface(getContext(), fontAdapter.getSelectedFont()));
            }
        });
        RecyclerView fontList = findView(R.id.list);
        fontList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        fontList.setAdapter(fontAdapter);
        // The font saved with the mark is preselected before its typeface is applied to the input.
        fontAdapter.selectFont(textMark.getTextFacePath());
        textInput.setTypeface(TextMark.getTypeface(getContext(), fontAdapter.getSelectedFont()));

        getAnalyticsTracker().trackScreen("编辑文字水印");
    }

    /**
     * The colour picked in ColorPickerActivity (request 6, routed here by this fragment's tag).
     */
    public void setTextColor(int color) {
        textColor = color;
        colorButton.setBackgroundColor(color);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_text_color) {
            Intent intent = new Intent(getContext(), ColorPickerActivity.class);
            // "_caller" carries this fragment's tag so the activity can route the chosen colour
            // back here.
            intent.putExtra("_color", textColor);
            intent.putExtra("_caller", getTag());
            // Started from the activity, so the result arrives at the activity's onActivityResult,
            // not this fragment's.
            getActivity().startActivityForResult(intent, 6);
        } else if (v.getId() == R.id.action_save) {
            save();
        }
    }

    private void save() {
        String text = textInput.getText().toString();
        // Whitespace-only text is rejected, but accepted text is stored untrimmed.
        if (TextUtils.isEmpty(text.trim())) {
            textInput.setError(getString(R.string.text_mark_empty));
            return;
        }
        textMark.setText(text);
        textMark.setTextSize(MIN_TEXT_SIZE + sizeBar.getProgress());
        textMark.setTextColor(textColor);
        // The font is stored as its family name, which selectFont reads back when the mark is
        // edited again.
        textMark.setTextFacePath(fontAdapter.getSelectedFont());
        getStorage().saveTextMark(textMark);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        // With no listener, the mark is still saved to storage but not applied to the photo.
        if (getListener() != null) {
            if (placed) {
                getListener().updateMark(textMark);
            } else {
                getListener().addMark(textMark);
            }
        }
    }
}
