package com.welrerio.wifi.flutter.bean;

/**
 * The preset picker's selection: a built-in function (mode) and its speed.
 */
public class PresetPickerParams extends PickerParams {

    public Function function;
    public int speed;

    public static class Function {
        public int funValue;
    }
}
