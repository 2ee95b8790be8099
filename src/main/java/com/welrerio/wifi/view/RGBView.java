/*
 * Shows a colour's three channels as centred text, dropping alpha; for example, 0xFF80FF00 gives
 * "R:128 G:255 B:0".
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/** Shows a colour's red, green and blue values ("R:255 G:128 B:0"). */
public class RGBView extends AppCompatTextView {

    public RGBView(Context context) {
        this(context, null);
    }

    public RGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setColor(int color) {
        setRgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    public void setRgb(int red, int green, int blue) {
        // The values are printed as given, with no range check.
        setText("R:" + red + " G:" + green + " B:" + blue);
    }
}
