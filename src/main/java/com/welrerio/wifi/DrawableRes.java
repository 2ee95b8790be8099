/*
 * Republishes the notificationIcon id from R.drawable as one constant.
 */
package com.welrerio.wifi;

/**
 * Drawable resource ids, each named after its drawable.
 */
public abstract class DrawableRes {
    public static final int notificationIcon = R.drawable.notificationIcon;
}
