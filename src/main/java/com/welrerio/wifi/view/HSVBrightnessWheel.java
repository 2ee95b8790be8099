/*
 * Draws a thick ring shaded black to white to black around its circumference, with a small marker
 * at the current angle. It turns touches into an angle of 0..359 measured clockwise from the top.
 * onSizeChanged builds the rotated sweep shader, onDraw places the marker from angle, and
 * onTouchEvent computes the angle from the touch, stores it through setAngle and then reports the
 * stored value.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A brightness ring: dark at angle 0, brightest at 180 and dark again towards 360 (angles are
 * measured clockwise from the top). Touching or dragging reports the angle 0..360; releasing
 * reports it again as final. Listeners fold the angle into a brightness.
 */
public class HSVBrightnessWheel extends View {

    public interface OnColorChangeListener {
        void onColorChanged(int angle, boolean finished);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int angle = 0;
    private OnColorChangeListener listener;

    public HSVBrightnessWheel(Context context) {
        this(context, null);
    }

    public HSVBrightnessWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring is 24 dp thick.
        ringPaint.setStrokeWidth(density * 24f);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(density * 2f);
        markPaint.setColor(Color.DKGRAY);
    }

    public void setListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the marker without reporting. */
    public void setAngle(int angle) {
        // Folds any int into 0..359; for example, -90 gives 270, 450 gives 90 and 360 gives 0.
        this.angle = ((angle % 360) + 360) % 360;
        invalidate();
    }

    public int getAngle() {
        return angle;
    }

    private float radius() {
        // The stroke extends half its width on each side of this circle, so insetting by a full
        // stroke leaves half a stroke of margin for the marker's outline.
        return Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        SweepGradient shader = new SweepGradient(w / 2f, h / 2f,
                new int[]{Color.BLACK, Color.WHITE, Color.BLACK}, null);
        android.graphics.Matrix rotate = new android.graphics.Matrix();
        // A SweepGradient starts at 3 o'clock; rotating it by -90 moves the start to 12 o'clock,
        // which puts the white point at the bottom, angle 180.
        rotate.setRotate(-90f, w / 2f, h / 2f);
        shader.setLocalMatrix(rotate);
        ringPaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r, ringPaint);
        // Subtracting 90 converts the top-based angle into a trig angle from 3 o'clock, so angle 0
        // places the marker straight above the centre.
        double rad = Math.toRadians(angle - 90);
        // The marker's radius is half the ring width, so it spans the ring exactly.
        canvas.drawCircle(cx + (float) Math.cos(rad) * r, cy + (float) Math.sin(rad) * r,
                ringPaint.getStrokeWidth() / 2f, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // Keeps a scrolling parent from stealing the drag until the finger lifts.
        getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        // atan2 runs from -180 to 180 with 0 at the right, and y grows downward, so angles turn
        // clockwise. Adding 90 moves zero to the top: a touch straight below gives 180, straight
        // left gives 270, and upper-left gives -45, which setAngle folds to 315.
        int degrees = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 90;
        setAngle(degrees);
        if (listener != null) {
            // Reports the folded angle; a cancelled gesture was handed to super above and gets no
            // final report.
            listener.onColorChanged(angle, action == MotionEvent.ACTION_UP);
        }
        return true;
    }
}
