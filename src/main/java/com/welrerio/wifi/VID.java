/*
 * Re-exports R.id view ids for a screen with a toolbar, a list, a gradient setting view, a count
 * seek bar with its text, and add, clear, mode and confirm controls. Each value is fixed when the
 * class loads.
 */
package com.welrerio.wifi;

/**
 * View ids, each named after its resource.
 */
public abstract class VID {
    public static final int button_add = R.id.button_add;
    public static final int button_clear = R.id.button_clear;
    public static final int button_mode = R.id.button_mode;
    public static final int gradient_setting_view = R.id.gradient_setting_view;
    public static final int recycler_view = R.id.recycler_view;
    public static final int seek_bar_count = R.id.seek_bar_count;
    public static final int text_count = R.id.text_count;
    public static final int toolbar = R.id.toolbar;
    public static final int view_confirm = R.id.view_confirm;
}
