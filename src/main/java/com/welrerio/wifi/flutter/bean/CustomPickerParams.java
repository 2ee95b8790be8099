package com.welrerio.wifi.flutter.bean;

/**
 * The custom colour-effect picker's selection: the effect (its name, built-in id and two colour
 * groups as ARGB values) and a speed of 0-100.
 */
public class CustomPickerParams extends PickerParams {

    public Function function;
    public float speed;

    public static class Function {
        public String funName;
        /** A decimal number, the effect's icon type in the command. */
        public String builtinFuncUniID;
        public long[] color1SelectedColors;
        public long[] color2SelectedColors;
    }
}
