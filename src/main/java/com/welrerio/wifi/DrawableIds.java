/*
 * Republishes eleven ids from the generated R.drawable class as public static final ints under the
 * resource names; the class is abstract and holds no behaviour.
 */
package com.welrerio.wifi;

/**
 * Drawable resource ids, each named after its drawable.
 */
public abstract class DrawableIds {
    public static final int ble_offline = R.drawable.ble_offline;
    public static final int ble_online = R.drawable.ble_online;
    public static final int default_theme_background = R.drawable.default_theme_background;
    public static final int defaultDrawer = R.drawable.defaultDrawer;
    /**
     * i0 and j0 carry their resource names unchanged.
     */
    public static final int i0 = R.drawable.i0;
    public static final int j0 = R.drawable.j0;
    public static final int local_connected = R.drawable.local_connected;
    public static final int local_disconnected = R.drawable.local_disconnected;
    public static final int overflowIcon = R.drawable.overflowIcon;
    public static final int remote_offline = R.drawable.remote_offline;
    public static final int remote_online = R.drawable.remote_online;
}
