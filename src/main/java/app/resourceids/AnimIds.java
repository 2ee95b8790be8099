/*
 * Holds two non-final public static ints that any code may reassign.
 */
package app.resourceids;

public abstract class AnimIds {
    public static int animId01 = 2131231426;
    public static int animId02 = 2131231427;
}
