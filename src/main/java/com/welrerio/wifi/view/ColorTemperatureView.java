/*
 * Reuses the base bar and maps its 0..1 progress linearly onto MIN_KELVIN..MAX_KELVIN in both
 * directions.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The colour temperature bar in kelvin: 2800 K (warm, left) to 6500 K (cool, right). Dragging
 * reports the temperature; releasing reports it again as complete.
 */
public class ColorTemperatureView extends CCTTemperatureView {
    public static final int MIN_KELVIN = 2800;
    public static final int MAX_KELVIN = 6500;

    public interface OnColorSelectListener {
        void onColorSelect(int temperature, boolean complete);
    }

    public ColorTemperatureView(Context context) {
        this(context, null);
    }

    public ColorTemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorSelectListener(final OnColorSelectListener listener) {
        // A progress of 0.5 reports round(2800 + 0.5 * 3700) = 4650. Passing null clears the base
        // listener as well.
        setOnTemperatureListener(listener == null ? null : (progress, finished) ->
                listener.onColorSelect(Math.round(MIN_KELVIN + progress * (MAX_KELVIN - MIN_KELVIN)), finished));
    }

    /** Moves the thumb to the temperature in kelvin without reporting. */
    public void setColorTemperatrue(int kelvin) {
        // The inverse mapping: 4650 gives 0.5, and values outside the range are clamped by
        // setProgress, so 2000 gives 0.
        setProgress((kelvin - MIN_KELVIN) / (float) (MAX_KELVIN - MIN_KELVIN));
    }
}
