/*
 * Draws a rounded swatch behind the text instead of the usual background. setBackgroundColor only
 * records the colour and asks for a redraw. onDraw then paints the fill, a light grey stroke one
 * density-pixel wide, and finally the text on top.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view used as a colour swatch: its background colour fills a rounded box with a thin
 * grey border, so even a white or black swatch stays visible.
 */
public class BorderTextView extends AppCompatTextView {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int fillColor = Color.TRANSPARENT;

    public BorderTextView(Context context) {
        this(context, null);
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke width equals the density in pixels, which is 1 dp; for example, a density of
        // 3 gives a 3 px border.
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(Color.LTGRAY);
    }

    @Override
    public void setBackgroundColor(int color) {
        // super is not called, so no background drawable is set and the colour appears only
        // through onDraw.
        fillColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is inset by half the stroke so that the stroke, centred on the edge, stays
        // inside the view. For example, at density 2 the stroke is 2 px, the inset 1 px and the
        // corner radius 8 px.
        float inset = borderPaint.getStrokeWidth() / 2f;
        float radius = getResources().getDisplayMetrics().density * 4f;
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);
        fillPaint.setColor(fillColor);
        canvas.drawRoundRect(box, radius, radius, fillPaint);
        canvas.drawRoundRect(box, radius, radius, borderPaint);
        // The text is drawn last so that it lies over the fill and the border.
        super.onDraw(canvas);
    }
}
