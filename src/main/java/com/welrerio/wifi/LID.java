/*
 * Republishes one layout id from R.layout as a constant.
 */
package com.welrerio.wifi;

/**
 * Layout resource ids, each named after its resource.
 */
public abstract class LID {
    public static final int activity_static_colorful_setting = R.layout.activity_static_colorful_setting;
}
