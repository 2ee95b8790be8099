/*
 * Collects view ids and string ids from the generated R class into public static final int
 * constants, so other code can refer to them through one holder. Each constant takes its R field's
 * value once, when the class initialises. The class is abstract and has no members besides these
 * fields.
 */
package com.welrerio.wifi;

/**
 * View ids and string resource ids, each named after its resource.
 */
public abstract class ResId {
    /**
     * View ids and string ids share one namespace here, so a constant's name does not say which
     * kind it is. Check the right-hand side before passing it to findViewById or getString.
     */
    public static final int ble_status_icon = R.id.ble_status_icon;
    public static final int button_cancel = R.string.button_cancel;
    public static final int button_continue = R.string.button_continue;
    public static final int button_open_settings = R.string.button_open_settings;
    public static final int button_reenter = R.string.button_reenter;
    public static final int color_block = R.id.color_block;
    public static final int color_panel = R.id.color_panel;
    public static final int color_picker = R.id.color_picker;
    public static final int connect_device_hotspot_hint = R.string.connect_device_hotspot_hint;
    public static final int connect_device_hotspot_title = R.string.connect_device_hotspot_title;
    public static final int connecting_router = R.string.connecting_router;
    public static final int device_mac = R.id.device_mac;
    public static final int device_name = R.id.device_name;
    public static final int enter_password = R.string.enter_password;
    /**
     * header_title, title and subtitle are three separate view ids. Renaming an id in the layouts
     * means renaming the R field it is copied from, or this class stops compiling.
     */
    public static final int header_title = R.id.header_title;
    public static final int icon = R.id.icon;
    public static final int item_layout = R.id.item_layout;
    public static final int item_text = R.id.item_text;
    public static final int local_status_icon = R.id.local_status_icon;
    public static final int mode_desc = R.id.mode_desc;
    public static final int mode_name = R.id.mode_name;
    public static final int mode_panel = R.id.mode_panel;
    public static final int password_contains_space_warning = R.string.password_contains_space_warning;
    public static final int progress_bar = R.id.progress_bar;
    public static final int remote_status_icon = R.id.remote_status_icon;
    public static final int rsn_psk_warning = R.string.rsn_psk_warning;
    public static final int status_text = R.id.status_text;
    public static final int subtitle = R.id.subtitle;
    public static final int switch_sta_failed_retry = R.string.switch_sta_failed_retry;
    public static final int title = R.id.title;
    public static final int title_select_router = R.string.title_select_router;
    public static final int user_name = R.id.user_name;
    public static final int wifi_5g_warning = R.string.wifi_5g_warning;
    public static final int wifi_name = R.id.wifi_name;
}
