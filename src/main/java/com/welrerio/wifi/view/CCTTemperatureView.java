/*
 * Draws a horizontal slider as a gradient bar with a ring thumb, and turns the touch x position
 * into a progress clamped to 0..1. onSizeChanged builds the bar's shader once per size. onDraw
 * lays the bar out inset by the thumb radius and places the thumb at that progress. onTouchEvent
 * maps touches back through the same inset, stores the result through setProgress and only then
 * calls the listener, so the listener always sees the clamped value.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal warm-to-white bar with a thumb. The progress runs 0 (warm, left) to 1 (white,
 * right); dragging reports it, and releasing reports it again as final.
 */
public class CCTTemperatureView extends View {

    public interface OnTemperatureListener {
        void onTemperatureChanged(float progress, boolean finished);
    }

    /**
     * Package-visible colours for the left and right ends of the bar's gradient.
     */
    static final int WARM = 0xFFFFB46B;
    static final int COOL = 0xFFF5F8FF;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private float progress = 0.5f;
    private OnTemperatureListener listener;

    public CCTTemperatureView(Context context) {
        this(context, null);
    }

    public CCTTemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp in pixels; thumbRadius subtracts it so the ring's outer edge stays
        // inside the view height.
        thumbPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2f);
        thumbPaint.setColor(Color.DKGRAY);
    }

    public void setOnTemperatureListener(OnTemperatureListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb without reporting. */
    public void setProgress(float progress) {
        // Out-of-range values are clamped rather than rejected, so 1.3 becomes 1 and -0.2 becomes
        // 0.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    private float thumbRadius() {
        // Also serves as the bar's horizontal inset. For example, with a height of 40 px and a
        // density of 2, the stroke is 4 px and the radius is 16 px.
        return getHeight() / 2f - thumbPaint.getStrokeWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient spans the full view width, not just the inset bar, so the bar's ends are
        // slightly inside the pure WARM and COOL colours; there is no shader until the first size
        // pass.
        barPaint.setShader(new LinearGradient(0, 0, w, 0, WARM, COOL, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = thumbRadius();
        // The bar is inset by r on each side so a thumb at 0 or 1 still fits, and it takes the
        // middle half of the height.
        bar.set(r, getHeight() / 4f, getWidth() - r, getHeight() * 3 / 4f);
        canvas.drawRoundRect(bar, bar.height() / 2, bar.height() / 2, barPaint);
        canvas.drawCircle(bar.left + bar.width() * progress, getHeight() / 2f, r, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // Stops a scrolling parent from taking over the drag while the finger is down, and
        // releases it on lift.
        getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
        float r = thumbRadius();
        // Uses the same inset as onDraw. For a width of 200 and r of 16 the span is 168, so x =
        // 100 gives 84 / 168 = 0.5; Math.max keeps narrow views from dividing by zero or a
        // negative span.
        setProgress((event.getX() - r) / Math.max(1f, getWidth() - 2 * r));
        if (listener != null) {
            // finished is true only on ACTION_UP; a cancelled gesture goes to super above and
            // never gets a final report.
            listener.onTemperatureChanged(progress, action == MotionEvent.ACTION_UP);
        }
        return true;
    }
}
