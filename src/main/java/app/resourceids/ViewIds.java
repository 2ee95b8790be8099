/*
 * Holds twenty-seven public static int fields; none is final, so any code may reassign them. From
 * viewId01 to viewId26 the values rise with the number in the name.
 */
package app.resourceids;

public abstract class ViewIds {
    /**
     * Declared before viewId01, yet it holds the largest value in the class, one more than
     * viewId26.
     */
    public static int viewIdAlt = 2131298050;
    public static int viewId01 = 2131296647;
    public static int viewId02 = 2131296917;
    public static int viewId03 = 2131296918;
    public static int viewId04 = 2131296919;
    public static int viewId05 = 2131296920;
    public static int viewId06 = 2131296921;
    public static int viewId07 = 2131297028;
    public static int viewId08 = 2131297054;
    public static int viewId09 = 2131297055;
    public static int viewId10 = 2131297276;
    public static int viewId11 = 2131297278;
    public static int viewId12 = 2131297612;
    public static int viewId13 = 2131297653;
    public static int viewId14 = 2131297713;
    public static int viewId15 = 2131297714;
    public static int viewId16 = 2131297715;
    public static int viewId17 = 2131297771;
    public static int viewId18 = 2131297772;
    public static int viewId19 = 2131297773;
    public static int viewId20 = 2131297786;
    public static int viewId21 = 2131297787;
    public static int viewId22 = 2131297948;
    public static int viewId23 = 2131297949;
    public static int viewId24 = 2131297950;
    public static int viewId25 = 2131298013;
    public static int viewId26 = 2131298049;
}
