/*
 * Extends the hue disk with a two-half centre button and a listener of its own, and remembers the
 * last choice in selected so the chosen half can be outlined. onTouchEvent replaces the parent's
 * handling for press, drag and lift: inside the button it chooses white or off by half, elsewhere
 * it builds a colour from angle and distance. Every choice goes through setColor, which also moves
 * the parent's marker. The parent's listener field is separate and is never called by these
 * touches.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The colour disk with a white/warm-white button in its centre: the upper half of the button
 * picks white, the lower half warm white (RGB off), and the rest of the disk picks a colour by hue
 * and saturation. Touching or dragging reports the choice; releasing reports it again as final.
 * setColor takes the same codes the callers store: 0 for warm white, Color.WHITE for white.
 */
public class HSVUnitizeColorWheel extends HSVColorWheel {

    public interface ColorWheelListener {
        void onWhiteSelected(boolean finish);

        void onColorSelected(int color, boolean finish);

        void onOffSelected(boolean finish);
    }

    // Share of the disk radius taken by the centre button.
    private static final float CENTRE = 0.22f;
    /**
     * Fill colour of the lower, warm-white half of the button.
     */
    private static final int WARM = Color.argb(255, 255, 197, 143);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorWheelListener listener;
    /**
     * Holds Color.WHITE, 0 or a picked colour. A disk pick has saturation of at least CENTRE and
     * is opaque, so it never equals either code and outlines no half.
     */
    private int selected = Color.WHITE;

    public HSVUnitizeColorWheel(Context context) {
        this(context, null);
    }

    public HSVUnitizeColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2f);
        ringPaint.setColor(Color.DKGRAY);
    }

    public void setListener(ColorWheelListener listener) {
        this.listener = listener;
    }

    /** Shows the choice without reporting it. */
    @Override
    public void setColor(int color) {
        selected = color;
        // White and 0 both have saturation 0, so the parent's marker sits at the centre, where the
        // button drawn afterwards covers it.
        super.setColor(color);
    }

    private float diskRadius() {
        // Both strokes are 2 dp, so this equals the parent's radius and the button scales with the
        // disk.
        return Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth() * 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The parent draws the disk and marker first; the button is painted over them.
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = diskRadius() * CENTRE;
        RectF button = new RectF(cx - r, cy - r, cx + r, cy + r);
        fillPaint.setColor(Color.WHITE);
        // In drawArc, a start of 180 with a 180-degree clockwise sweep covers the upper half, and
        // a start of 0 covers the lower half, matching the dy test in onTouchEvent.
        canvas.drawArc(button, 180f, 180f, true, fillPaint);
        fillPaint.setColor(WARM);
        canvas.drawArc(button, 0f, 180f, true, fillPaint);
        canvas.drawCircle(cx, cy, r, ringPaint);
        // The chosen half gets an outline of its own.
        if (selected == Color.WHITE) {
            canvas.drawArc(button, 180f, 180f, true, ringPaint);
        } else if (selected == 0) {
            canvas.drawArc(button, 0f, 180f, true, ringPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
        boolean finish = action == MotionEvent.ACTION_UP;
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        float r = Math.max(1f, diskRadius());
        float distance = (float) Math.hypot(dx, dy);
        // With a disk radius of 200 the button radius is 44, so a touch 30 px above the centre
        // picks white and one 30 px below picks off; dy of exactly 0 counts as the lower half.
        if (distance < r * CENTRE) {
            if (dy < 0) {
                setColor(Color.WHITE);
                if (listener != null) {
                    listener.onWhiteSelected(finish);
                }
            } else {
                setColor(0);
                if (listener != null) {
                    listener.onOffSelected(finish);
                }
            }
            // Returning here skips the disk mapping, so a button press never also reports a
            // colour.
            return true;
        }
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        // The same mapping as the parent: the angle gives the hue, the capped distance over the
        // radius gives the saturation, and the value stays 1.
        int color = Color.HSVToColor(new float[]{hue < 0 ? hue + 360f : hue, Math.min(1f, distance / r), 1f});
        setColor(color);
        if (listener != null) {
            listener.onColorSelected(color, finish);
        }
        return true;
    }
}
