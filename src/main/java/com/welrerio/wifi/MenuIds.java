/*
 * Republishes the menu_add_device id from R.menu under the name menuAddDevice.
 */
package com.welrerio.wifi;

/**
 * Menu resource ids, each named after its resource.
 */
public abstract class MenuIds {
    public static final int menuAddDevice = R.menu.menu_add_device;
}
