package com.welrerio.wifi;

/**
 * Colour and drawable resource ids of the themed screens, each named after its resource.
 */
public abstract class ResourceIds6 {
    public static final int background_theme_2 = R.drawable.background_theme_2;
    public static final int background_theme_3 = R.drawable.background_theme_3;
    public static final int background_theme_default = R.drawable.background_theme_default;
    public static final int c = R.color.c;
    public static final int darkDrawer = R.drawable.darkDrawer;
    public static final int darkHeader = R.drawable.darkHeader;
    public static final int darkText = R.color.darkText;
    public static final int defaultHeader = R.drawable.defaultHeader;
    public static final int defaultText = R.color.defaultText;
    public static final int k = R.color.k;
    public static final int l = R.color.l;
    public static final int lightDrawer = R.drawable.lightDrawer;
    public static final int lightHeader = R.drawable.lightHeader;
    public static final int lightText = R.color.lightText;
    public static final int text_theme_2 = R.color.text_theme_2;
    public static final int text_theme_3 = R.color.text_theme_3;
    public static final int text_theme_default = R.color.text_theme_default;
    public static final int wheel_accent = R.color.wheel_accent;
    public static final int wheel_text = R.color.wheel_text;
    public static final int wheelHighlightColor = R.color.wheelHighlightColor;
    public static final int wheelTextColor = R.color.wheelTextColor;
}
