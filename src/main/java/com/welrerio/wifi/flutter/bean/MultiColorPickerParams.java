package com.welrerio.wifi.flutter.bean;

/**
 * The multi-colour picker's selection, as ARGB values.
 */
public class MultiColorPickerParams extends PickerParams {

    public long[] selectedColors;
}
