/*
 * Draws a hue sweep disk under a white-to-transparent radial overlay, plus a marker, and keeps the
 * current colour as an HSV triple whose value stays 1. onSizeChanged builds both shaders from the
 * size. onDraw places the marker with hue as the angle and saturation as the distance, and
 * onTouchEvent does the reverse, writing into hsv and reporting getColor. setColor copies only hue
 * and saturation, so the brightness of the given colour is dropped.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour disk: the angle picks the hue and the distance from the centre the saturation (white
 * in the middle). Touching or dragging picks a colour and reports it; releasing reports it again
 * as final.
 */
public class HSVColorWheel extends View {

    public interface OnColorChangeListener {
        void onColorChanged(int color, boolean finished);
    }

    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue, saturation and value, starting at white; index 2 is never written.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private OnColorChangeListener listener;

    public HSVColorWheel(Context context) {
        this(context, null);
    }

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2f);
        markPaint.setColor(Color.DKGRAY);
    }

    public void setListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the marker to the colour's hue and saturation without reporting. */
    public void setColor(int color) {
        float[] picked = new float[3];
        Color.colorToHSV(color, picked);
        hsv[0] = picked[0];
        hsv[1] = picked[1];
        invalidate();
    }

    public int getColor() {
        // For example, {120, 1, 1} gives pure opaque green.
        return Color.HSVToColor(hsv);
    }

    private float radius() {
        // The inset is four stroke widths (8 dp), which equals the marker's radius, so a marker at
        // full saturation stays inside the view.
        return Math.min(getWidth(), getHeight()) / 2f - markPaint.getStrokeWidth() * 4;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f, cy = h / 2f;
        // Thirteen stops, one every 30 degrees; the last wraps to 0 (red), so the sweep ends on
        // the colour it starts with and shows no seam.
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        // The sweep starts at 3 o'clock and turns clockwise on screen, matching the atan2 angles
        // used in onTouchEvent.
        huePaint.setShader(new SweepGradient(cx, cy, hues, null));
        // White at the centre fades to transparent at the rim, so saturation rises outward;
        // Math.max keeps the radius positive on tiny views, since RadialGradient rejects a radius
        // of zero or less.
        satPaint.setShader(new RadialGradient(cx, cy, Math.max(1f, radius()), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r, huePaint);
        canvas.drawCircle(cx, cy, r, satPaint);
        // The hue is used directly as the marker angle, with no offset, because the sweep already
        // starts at 3 o'clock.
        double angle = Math.toRadians(hsv[0]);
        float mx = cx + (float) Math.cos(angle) * hsv[1] * r;
        float my = cy + (float) Math.sin(angle) * hsv[1] * r;
        canvas.drawCircle(mx, my, markPaint.getStrokeWidth() * 4, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        // With y pointing downward, a touch to the right gives hue 0, straight below gives 90, and
        // upper-left gives -135, which becomes 225.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        hsv[0] = hue < 0 ? hue + 360f : hue;
        // Saturation is the distance over the radius, capped at 1, so touches outside the disk
        // give full saturation; a touch 100 px out on a 200 px radius gives 0.5.
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / Math.max(1f, radius()));
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor(), action == MotionEvent.ACTION_UP);
        }
        return true;
    }
}
