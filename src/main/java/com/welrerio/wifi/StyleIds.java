/*
 * Holds numeric style resource identifiers in mutable public static fields.
 */
package com.welrerio.wifi;

public abstract class StyleIds {
    public static int themeDefault = 2131886321;
    public static int themeDialog = 2131886572;
    public static int themeFullscreen = 2131886573;
    public static int themePopup = 2131886575;
}
