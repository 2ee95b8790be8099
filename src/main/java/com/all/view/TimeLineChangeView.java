/*
 * updateTimeLine stores the values, clamping brightness, and calls invalidate; onDraw then redraws
 * everything from those fields each time. The axis sits above the space left for the hour labels,
 * with ticks every six hours. A filled rectangle runs from the timer's time to the right edge, its
 * height set by brightness.
 */
package com.all.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun timer's day line: a 24-hour axis with a mark at the timer's time, and from there the
 * light it switches to, its colour mixed from the warm and cool levels and its height the
 * brightness in percent.
 */
public class TimeLineChangeView extends View {
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float warm;
    private float cool;
    private int brightness;
    private int hour;
    private int minute;

    public TimeLineChangeView(Context context) {
        this(context, null);
    }

    public TimeLineChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(3);
        axisPaint.setTextSize(24);
    }

    /** warm and cool are 0..1, brightness 0..100. */
    public void updateTimeLine(float warm, float cool, int brightness, int hour, int minute) {
        this.warm = warm;
        this.cool = cool;
        // Brightness outside 0..100 is pinned, so the bar never rises above the view or drops
        // below the axis.
        this.brightness = Math.max(0, Math.min(100, brightness));
        this.hour = hour;
        this.minute = minute;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        // The axis is lifted by the label text size plus 4 px so the hour numbers fit beneath it.
        float bottom = getHeight() - axisPaint.getTextSize() - 4;
        canvas.drawLine(0, bottom, width, bottom, axisPaint);
        for (int h = 0; h <= 24; h += 6) {
            // Ticks fall at 0, 6, 12, 18 and 24: on a 480 px view, hour 6 sits at x = 120 and hour
            // 24 at the right edge.
            float x = width * h / 24f;
            canvas.drawLine(x, bottom, x, bottom + 8, axisPaint);
            // The label x is capped at the view width minus the width of "24", so the last label
            // stays inside the view.
            canvas.drawText(String.valueOf(h), Math.min(x, width - axisPaint.measureText("24")), getHeight() - 2, axisPaint);
        }
        // Warm white is drawn as amber, cool white as pale blue; each contributes by its level.
        int red = (int) (255 * warm + 200 * cool);
        int green = (int) (180 * warm + 220 * cool);
        int blue = (int) (60 * warm + 255 * cool);
        // Channels are capped at 255 because full warm plus full cool gives red 455; warm 0.5 with
        // cool 0 gives rgb(127, 90, 30).
        lightPaint.setColor(Color.rgb(Math.min(255, red), Math.min(255, green), Math.min(255, blue)));
        // Minutes since midnight over 1440: 6:30 on a 480 px view starts at 390 / 1440 * 480 =
        // 130.
        float start = width * (hour * 60 + minute) / (24f * 60f);
        // The bar's height above the axis is in proportion to brightness: 100 reaches the top of
        // the view and 50 reaches half way up.
        float top = bottom - bottom * brightness / 100f;
        canvas.drawRect(start, top, width, bottom, lightPaint);
        // Drawn after the rectangle so the time mark stays visible on top of it.
        canvas.drawLine(start, 0, start, bottom, axisPaint);
    }
}
