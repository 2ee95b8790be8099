/*
 * Adds nothing to HSVColorWheel but its own type; both constructors pass straight through, so it
 * draws, handles touches and reports exactly like the parent.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The colour disk laid out for RGBW lights. RgbUnitizeDiyFragment keeps it hidden and picks white
 * and warm white through HSVUnitizeColorWheel instead.
 */
public class RGBWColorWheel extends HSVColorWheel {

    public RGBWColorWheel(Context context) {
        super(context);
    }

    public RGBWColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
