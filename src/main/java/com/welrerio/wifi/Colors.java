/*
 * Republishes the single refresh_indicator id from R.color as one constant.
 */
package com.welrerio.wifi;

/**
 * Colour resource ids, each named after its colour.
 */
public abstract class Colors {
    public static final int refresh_indicator = R.color.refresh_indicator;
}
