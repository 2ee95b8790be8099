/*
 * Re-exports string ids for colour-count limits and the speed label. The values are resource ids,
 * so callers resolve them through getString or a toast.
 */
package com.welrerio.wifi;

/**
 * String resource ids, each named after its string.
 */
public abstract class SR {
    public static final int add_color_over_half = R.string.add_color_over_half;
    public static final int add_color_too_few_colors = R.string.add_color_too_few_colors;
    public static final int min_colors_toast = R.string.min_colors_toast;
    public static final int speed_label = R.string.speed_label;
}
