package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for Jay-Goo's RangeSeekBar (a JitPack library, not served to this build), with only
 * the members the app calls: one thumb (the left one) over a horizontal track, a range, the
 * progress and the listener. Dragging moves the thumb and reports to the listener.
 */
public class RangeSeekBar extends View {
    private final SeekBar leftSeekBar = new SeekBar();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0f;
    private float max = 100f;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        super(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any pair is accepted here, including max equal to or below min, and fraction() then gives 0
     * for equal ends; the library throws IllegalArgumentException unless max is greater than min.
     */
    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        setProgress(leftSeekBar.progress);
    }

    public void setProgress(float value) {
        leftSeekBar.progress = Math.max(min, Math.min(max, value));
        invalidate();
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** Where the thumb sits along the track, 0 at its start and 1 at its end. */
    float fraction() {
        return max == min ? 0f : (leftSeekBar.progress - min) / (max - min);
    }

    /** The track fraction under a touch. */
    float fractionAt(MotionEvent event) {
        return getWidth() == 0 ? 0f : event.getX() / getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this, true);
                // fall through: the touch point also moves the thumb
            case MotionEvent.ACTION_MOVE:
                setProgress(min + Math.max(0f, Math.min(1f, fractionAt(event))) * (max - min));
                // With no right thumb, the right value is always max here, where the library
                // reports its right thumb's value.
                if (listener != null) listener.onRangeChanged(this, leftSeekBar.progress, max, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTrack(canvas, getWidth(), getHeight());
    }

    /** Draws the track along length, filled up to the thumb. */
    void drawTrack(Canvas canvas, float length, float thickness) {
        float cy = thickness / 2f;
        float x = fraction() * length;
        paint.setStrokeWidth(thickness / 4f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, cy, length, cy, paint);
        paint.setColor(Color.WHITE);
        canvas.drawLine(0, cy, x, cy, paint);
        canvas.drawCircle(x, cy, thickness / 3f, paint);
    }
}
