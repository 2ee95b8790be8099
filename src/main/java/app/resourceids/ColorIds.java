/*
 * Holds thirteen public static int values used without an instance; none is final, so any code may
 * reassign one and every later read sees the new value.
 */
package app.resourceids;

public abstract class ColorIds {
    public static int colorId01 = 2131099942;
    public static int colorId02 = 2131099945;
    public static int colorId03 = 2131099946;
    public static int colorId04 = 2131099947;
    public static int colorId05 = 2131099948;
    public static int colorId06 = 2131099949;
    public static int colorId07 = 2131099954;
    public static int colorId08 = 2131099955;
    public static int colorId09 = 2131099956;
    public static int colorId10 = 2131099957;
    public static int colorId11 = 2131099959;
    public static int colorId12 = 2131099960;
    public static int colorId13 = 2131099963;
}
