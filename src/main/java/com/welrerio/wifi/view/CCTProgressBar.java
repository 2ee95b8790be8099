/*
 * Keeps one value clamped to 0..255 and draws it as a filled fraction of a rounded track. Touch x
 * positions are mapped to values. setProgress is the only writer of progress and never notifies
 * anyone. onTouchEvent sets the value first, then reports it to the listener according to the
 * touch action.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal level bar for one white channel, 0..255. It is filled in warm white by default and
 * in cold white after setColdMode. Dragging reports the level; touch down and release report it
 * as start and stop of tracking.
 */
public class CCTProgressBar extends View {
    public static final int MAX = 255;
    static final int WARM = 0xFFFFB46B;
    static final int COLD = 0xFFD6E6FF;

    public interface OnProgressChangeListener {
        void onProgressChanged(int progress);

        void onStartTracking(int progress);

        void onStopTracking(int progress);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;
    private OnProgressChangeListener listener;

    public CCTProgressBar(Context context) {
        this(context, null);
    }

    public CCTProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.LTGRAY);
        fillPaint.setColor(WARM);
    }

    public void setColdMode() {
        fillPaint.setColor(COLD);
        invalidate();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the bar without reporting. */
    public void setProgress(int progress) {
        // Clamps the value to 0..MAX; for example, 300 becomes 255 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f;
        // The track spans the middle half of the height, with corner radius equal to a quarter of
        // the height.
        rect.set(0, getHeight() / 4f, getWidth(), getHeight() * 3 / 4f);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // The fill width is proportional to progress. For example, a width of 510 px and progress
        // 128 put the right edge at 510 * 128 / 255 = 256 px.
        rect.right = getWidth() * progress / (float) MAX;
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Other actions, such as cancel, go to View's default handling and reach no listener.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // While the finger is down or moving, this keeps ancestor views from taking over the
        // gesture, and it lets them intercept again on release.
        getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
        // Maps x to a level, which setProgress then clamps. Math.max keeps the divisor at least 1
        // when the width is 0. Example: width 510 and x 255 give 255 * 255 / 510 = 127.5, which
        // rounds to 128.
        setProgress(Math.round(event.getX() * MAX / Math.max(1f, getWidth())));
        if (listener != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                listener.onStartTracking(progress);
            } else if (action == MotionEvent.ACTION_UP) {
                listener.onStopTracking(progress);
            } else {
                listener.onProgressChanged(progress);
            }
        }
        // Returns true for the handled actions so the view keeps receiving the move and up events
        // of the gesture.
        return true;
    }
}
