/*
 * Holds resource id constants: three non-final ints with literal values and final aliases for two
 * mipmap resources.
 */
package com.welrerio.wifi;

public abstract class CoolDiyResourceIds {
    public static int resIdA = 2131623936;
    public static int resIdB = 2131623937;
    public static int resIdC = 2131623940;

    public static final int placeholderIcon = R.mipmap.placeholderIcon;
    public static final int qrCodeLogo = R.mipmap.qrCodeLogo;
}
