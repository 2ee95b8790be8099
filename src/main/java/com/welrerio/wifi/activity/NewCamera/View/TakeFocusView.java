/*
 * Keeps the box size in pixels (focusWidth, focusHeight) and always centres the box, so the size
 * alone fixes where it sits. Every size change goes through resize, which derives the height from
 * the width and the current ratio, then scales both down to fit the view. Size changes, ratio
 * changes and touch all call resize. Programmatic resizes notify the listener at once, but a drag
 * notifies only on finger up. The fractional getters divide by the view size and return 0 before
 * layout.
 */
package com.welrerio.wifi.activity.NewCamera.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the focus box over the camera preview: a frame of the chosen screen ratio, centred in the
 * view, outside of which the picture is dimmed. Dragging resizes the box (the ratio is kept); when
 * the finger lifts, the new size in pixels is reported with isUser true. The getters give the box
 * as fractions (0..1) of the view's width and height.
 */
public class TakeFocusView extends View {

    public enum Ratio {
        RATIO_4_3(4, 3),
        RATIO_5_4(5, 4),
        RATIO_16_9(16, 9),
        RATIO_16_10(16, 10);

        /**
         * The ratio parts, used as width over height; RATIO_16_9 means 16 wide by 9 high.
         */
        final int width;
        final int height;

        Ratio(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface OnChangedRatioListener {
        void onChanged(int focusWidth, int focusHeight, boolean isUser);
    }

    /** The share of the view's size the box takes before the user sizes it. */
    static final float DEFAULT_SCALE = 0.8f;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private Ratio ratio = Ratio.RATIO_16_9;
    private int focusWidth;
    private int focusHeight;
    private OnChangedRatioListener onChangedRatioListener;

    public TakeFocusView(Context context) {
        this(context, null);
    }

    public TakeFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x80000000);
    }

    public void setOnChangedRatioListener(OnChangedRatioListener listener) {
        this.onChangedRatioListener = listener;
    }

    /** Reshapes the box to the ratio, keeping its width where the view allows. */
    public void setDrawRatio(Ratio ratio) {
        if (ratio == null)
            return;
        this.ratio = ratio;
        // Before layout only the ratio is stored; onSizeChanged applies it once the view has a
        // size.
        if (getWidth() == 0 || getHeight() == 0)
            return;
        resize(focusWidth > 0 ? focusWidth : getWidth() * DEFAULT_SCALE, false);
    }

    /**
     * Neither setter redraws or notifies. Any later resize recomputes the height from the width
     * and ratio, so a height set here holds only until then.
     */
    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    public float getStartX() {
        // The box is centred, so its left edge sits at half the leftover width. For a 1000 px view
        // and an 800 px box, that is 100 px, returned as 0.1.
        return getWidth() == 0 ? 0f : (getWidth() - focusWidth) / 2f / getWidth();
    }

    public float getStartY() {
        return getHeight() == 0 ? 0f : (getHeight() - focusHeight) / 2f / getHeight();
    }

    public float getFocusWidth() {
        return getWidth() == 0 ? 0f : focusWidth * 1f / getWidth();
    }

    public float getFocusHeight() {
        return getHeight() == 0 ? 0f : focusHeight * 1f / getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size the user chose survives a resize but is capped at the new width; with no size
        // chosen, the box starts at DEFAULT_SCALE of the width.
        resize(focusWidth > 0 ? Math.min(focusWidth, w) : w * DEFAULT_SCALE, false);
    }

    /** Sets the box to the given width (or less, to fit the view) at the current ratio. */
    private void resize(float width, boolean isUser) {
        // In a 1000x500 view at 16:9, a width of 800 gives a height of 450, which fits. A width of
        // 1000 gives 562.5, too tall, so the height becomes 500 and the width 888.9, rounded to
        // 889.
        float height = width * ratio.height / ratio.width;
        if (height > getHeight()) {
            height = getHeight();
            width = height * ratio.width / ratio.height;
        }
        focusWidth = Math.round(Math.min(width, getWidth()));
        focusHeight = Math.round(height);
        invalidate();
        // A user drag skips this call so the listener is not flooded during a move; onTouchEvent
        // sends one user report on finger up instead.
        if (!isUser && onChangedRatioListener != null)
            onChangedRatioListener.onChanged(focusWidth, focusHeight, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming down is needed to get the move and up events that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The box width is twice the finger's horizontal distance from the centre. In a
                // 1000 px view, a finger at x=900 or x=100 both give an 800 px box, and the ratio
                // sets the height.
                resize(2 * Math.abs(event.getX() - getWidth() / 2f), true);
                return true;
            case MotionEvent.ACTION_UP:
                resize(2 * Math.abs(event.getX() - getWidth() / 2f), true);
                if (onChangedRatioListener != null)
                    onChangedRatioListener.onChanged(focusWidth, focusHeight, true);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = (getWidth() - focusWidth) / 2f;
        float top = (getHeight() - focusHeight) / 2f;
        float right = left + focusWidth;
        float bottom = top + focusHeight;
        // Four rectangles shade the top band, the bottom band and the left and right strips beside
        // the box, so the box itself is never dimmed twice.
        canvas.drawRect(0, 0, getWidth(), top, shadePaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, top, left, bottom, shadePaint);
        canvas.drawRect(right, top, getWidth(), bottom, shadePaint);
        canvas.drawRect(left, top, right, bottom, framePaint);
    }
}
