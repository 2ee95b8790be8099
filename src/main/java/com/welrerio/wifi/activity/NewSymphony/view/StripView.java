/*
 * Draws one flat rectangle per colour in the array it is given, with no spacing between cells.
 */
package com.welrerio.wifi.activity.NewSymphony.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of an LED strip: the colours given to setColors are drawn as equal cells side by side,
 * one cell per point, across the whole width and height.
 */
public class StripView extends View {

    private final Paint paint = new Paint();
    private int[] colors;

    public StripView(Context context) {
        super(context);
    }

    public StripView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColors(int[] colors) {
        // The array is stored as given, not copied, and the view redraws so the new colours show.
        this.colors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null or empty array draws nothing, which also avoids dividing by zero below.
        if (colors == null || colors.length == 0) {
            return;
        }
        // Cells have float widths so they fill the width exactly. For example, 300 px and 4
        // colours give 75 px each, and 7 colours give about 42.86 px each.
        float cellWidth = (float) getWidth() / colors.length;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i * cellWidth, 0, (i + 1) * cellWidth, getHeight(), paint);
        }
    }
}
