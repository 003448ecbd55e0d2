package com.lordavia.watermark.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

/**
 * A text watermark. textFacePath names a system font family (empty for the default font),
 * textStyle holds Typeface style bits, textSize is in sp, and alignment is 0 for left, 1 for
 * centre and 2 for right. render wraps the text at maxWidth pixels when maxWidth is above 0.
 */
public class TextMark extends Mark {
    private String text;
    private int textColor = 0xFFFFFFFF;
    private float textSize = 36;
    private int textStyle = Typeface.NORMAL;
    private String textFacePath;
    private int alignment;
    private boolean deletable = true;
    private boolean visible = true;
    private boolean editable = true;
    private int maxWidth;

    public TextMark() {
    }

    /**
     * Copies every value but the key, so the copy is a mark of its own.
     */
    public TextMark(TextMark other) {
        setCode(other.getCode());
        text = other.text;
        textColor = other.textColor;
        textSize = other.textSize;
        textStyle = other.textStyle;
        textFacePath = other.textFacePath;
        alignment = other.alignment;
        deletable = other.deletable;
        visible = other.visible;
        editable = other.editable;
        maxWidth = other.maxWidth;
    }

    /**
     * The system typeface of the given family, or the default one for an empty name.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return Typeface.DEFAULT;
        }
        return Typeface.create(fontName, Typeface.NORMAL);
    }

    @Override
    public int getMarkType() {
        return 0;
    }

    @Override
    public Bitmap render(Context context) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                context.getResources().getDisplayMetrics()));
        Typeface typeface = Typeface.create(getTypeface(context, textFacePath), textStyle);
        paint.setTypeface(typeface);
        // As TextView does: fake bold when the family has no bold face.
        paint.setFakeBoldText((textStyle & ~typeface.getStyle() & Typeface.BOLD) != 0);

        String content = text == null ? "" : text;
        int width = (int) Math.ceil(Layout.getDesiredWidth(content, paint));
        if (maxWidth > 0 && width > maxWidth) {
            width = maxWidth;
        }
        width = Math.max(width, 1);
        Layout.Alignment align = alignment == 1 ? Layout.Alignment.ALIGN_CENTER
                : alignment == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        StaticLayout layout = new StaticLayout(content, paint, width, align, 1.0f, 0f, false);

        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(layout.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    /**
     * Sets or clears the bold bit of textStyle.
     */
    public void setBold(boolean bold) {
        textStyle = bold ? textStyle | Typeface.BOLD : textStyle & ~Typeface.BOLD;
    }

    public String getTextFacePath() {
        return textFacePath;
    }

    public void setTextFacePath(String textFacePath) {
        this.textFacePath = textFacePath;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }
}
