package com.welrerio.wifi;

/**
 * Static but not final, so any code can reassign these ids at runtime.
 */
public abstract class CandleResourceIds {
    public static int resIdA = 2131558400;
    public static int resIdB = 2131558401;
    public static int resIdC = 2131558403;
    public static int resIdD = 2131558405;
    public static int resIdE = 2131558407;
    public static int resIdF = 2131558408;
    public static int resIdG = 2131558410;
    public static int resIdH = 2131558411;
    public static int resIdI = 2131558412;
}
