package com.welrerio.wifi;

/**
 * Holds two resource ID values as mutable static ints.
 */
public abstract class ResourceIds3 {

    public static int primaryResId = 2131755010;
    public static int secondaryResId = 2131755011;
}
