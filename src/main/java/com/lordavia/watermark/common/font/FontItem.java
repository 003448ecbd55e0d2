package com.lordavia.watermark.common.font;

/**
 * A font of the font list: the name shown, and the font name that TextMark.getTypeface loads (a
 * system font family, such as "serif").
 */
public class FontItem {
    public String name;
    public String fontName;
}
