/*
 * Exposes the device-info activity's layout id from R.layout, for use where a layout id is needed.
 */
package com.welrerio.wifi;

/**
 * Layout resource ids, each named after its resource.
 */
public abstract class ResLayouts {
    public static final int activity_device_info = R.layout.activity_device_info;
}
