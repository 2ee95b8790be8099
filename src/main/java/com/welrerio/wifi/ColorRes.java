/*
 * Republishes seven ids from the generated R.color class as public static final ints under the
 * resource names; the class is abstract and only holds these constants.
 */
package com.welrerio.wifi;

/**
 * Colour resource ids, each named after its colour.
 */
public abstract class ColorRes {
    public static final int accentText = R.color.accentText;
    public static final int defaultText = R.color.defaultText;
    public static final int refreshScheme = R.color.refreshScheme;
    public static final int text_clickable = R.color.text_clickable;
    public static final int text_normal = R.color.text_normal;
    public static final int themeSecondText = R.color.themeSecondText;
    public static final int themeThirdText = R.color.themeThirdText;
}
