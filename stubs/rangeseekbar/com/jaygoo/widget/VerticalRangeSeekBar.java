package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** Stand-in for the library's vertical bar (see RangeSeekBar): the track runs from bottom to top. */
public class VerticalRangeSeekBar extends RangeSeekBar {

    public VerticalRangeSeekBar(Context context) {
        super(context);
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    float fractionAt(MotionEvent event) {
        return getHeight() == 0 ? 0f : 1f - event.getY() / getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn as the horizontal bar turned a quarter anticlockwise, so its start is at the bottom.
        canvas.save();
        canvas.rotate(-90f);
        canvas.translate(-getHeight(), 0f);
        drawTrack(canvas, getHeight(), getWidth());
        canvas.restore();
    }
}
