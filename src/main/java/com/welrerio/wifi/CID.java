/*
 * Gives code a place to reach the status bar colour's resource id.
 */
package com.welrerio.wifi;

/**
 * Colour resource ids, each named after its colour.
 */
public abstract class CID {
    public static final int status_bar = R.color.status_bar;
}
