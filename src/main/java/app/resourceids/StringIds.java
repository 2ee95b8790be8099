/*
 * Holds four non-final public static ints that any code may reassign.
 */
package app.resourceids;

public abstract class StringIds {
    public static int stringId01 = 2131821999;
    public static int stringId02 = 2131822000;
    public static int stringId03 = 2131822001;
    public static int stringId04 = 2131822003;
}
