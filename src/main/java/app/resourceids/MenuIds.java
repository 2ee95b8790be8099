/*
 * Holds one non-final public static int that any code may reassign.
 */
package app.resourceids;

public abstract class MenuIds {
    public static int menuId01 = 2131558413;
}
