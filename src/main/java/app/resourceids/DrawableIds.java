/*
 * Holds ten public static int values; none is final, so any code may reassign them and later reads
 * see that change.
 */
package app.resourceids;

public abstract class DrawableIds {
    public static int drawableId01 = 2131165628;
    public static int drawableId02 = 2131165629;
    public static int drawableId03 = 2131165631;
    public static int drawableId04 = 2131165632;
    public static int drawableId05 = 2131165633;
    public static int drawableId06 = 2131165636;
    public static int drawableId07 = 2131165639;
    public static int drawableId08 = 2131165644;
    public static int drawableId09 = 2131165648;
    public static int drawableId10 = 2131165649;
}
