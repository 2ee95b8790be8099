/*
 * Exposes the refresh colour's resource id from R.color, not a resolved colour value.
 */
package com.welrerio.wifi;

/**
 * Colour resource ids, each named after its colour.
 */
public abstract class ResIds2 {
    public static final int refreshColor = R.color.refreshColor;
}
