/*
 * Holds four non-final public static ints that any code may reassign.
 */
package app.resourceids;

public abstract class LayoutIds {
    public static int layoutId01 = 2131493201;
    public static int layoutId02 = 2131493202;
    public static int layoutId03 = 2131493203;
    public static int layoutId04 = 2131493207;
}
