/*
 * Gives code a place to reach the app's dimension resource ids as constants.
 */
package com.welrerio.wifi;

/**
 * Dimension resource ids, each named after its dimension.
 */
public abstract class AppDimens {
    public static final int itemSpacing = R.dimen.itemSpacing;
    public static final int listTopPadding = R.dimen.listTopPadding;
}
