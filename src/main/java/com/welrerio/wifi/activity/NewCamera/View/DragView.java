/*
 * Tracks a single gesture with a few fields: the raw down point, the view's left and top at down,
 * and a moved flag. A move larger than the system touch slop turns the gesture into a drag. moveTo
 * shifts the view with offsets clamped to a bounds view, which is the one given to setParent or,
 * failing that, the real parent. A one-time first-draw callback lets a caller act once the view
 * has its size.
 */
package com.welrerio.wifi.activity.NewCamera.View;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An icon the user drags inside its parent to mark where a device stands. A tap reports to the
 * view-click listener; a drag moves the view (by offsets, kept inside the parent) and, when the
 * finger lifts, reports the view and its new left and top to the clicked listener.
 */
public class DragView extends AppCompatImageView {

    public interface OnFirstDrawListener {
        void onFirstDraw(DragView view);
    }

    public interface OnViewClickListener {
        void onViewClick(DragView view);
    }

    public interface OnClickedListener {
        void onClicked(DragView view, int left, int top);
    }

    private OnFirstDrawListener onFirstDraw;
    private OnViewClickListener onViewClickListener;
    private OnClickedListener onClickedListener;
    private ViewGroup parent;
    /**
     * Set on the first onDraw and never cleared, so the first-draw listener fires only once per
     * view.
     */
    private boolean drawn;
    private boolean moved;
    private float downX, downY;
    private int startLeft, startTop;
    /**
     * The distance in pixels a finger may move and still count as a tap, taken from the system
     * configuration.
     */
    private final int touchSlop;

    public DragView(Context context) {
        this(context, null);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Called once, when the view is first drawn (so it has been laid out and has its size). */
    public void setOnFirstDraw(OnFirstDrawListener onFirstDraw) {
        this.onFirstDraw = onFirstDraw;
    }

    /** The view whose bounds the drag stays inside. */
    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.onViewClickListener = listener;
    }

    public void setOnClickedListener(OnClickedListener listener) {
        this.onClickedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawn) {
            drawn = true;
            if (onFirstDraw != null)
                onFirstDraw.onFirstDraw(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because they do not change as the view itself
                // moves, so the drag offset stays relative to a fixed point.
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = getLeft();
                startTop = getTop();
                moved = false;
                // Returning true for down is needed to receive the move and up events of the same
                // gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 8 px, a finger that drifts 5 px stays a tap; once a move passes
                // the slop, moved stays true for the rest of the gesture.
                if (!moved && Math.abs(event.getRawX() - downX) <= touchSlop
                        && Math.abs(event.getRawY() - downY) <= touchSlop)
                    return true;
                moved = true;
                // The new position is start plus total finger travel, not a sum of steps. For
                // example, a start left of 100 with a 40 px drag gives 140.
                moveTo(startLeft + (int) (event.getRawX() - downX), startTop + (int) (event.getRawY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
                // A drag reports only to the clicked listener and a tap reports only to the
                // view-click listener, never both.
                if (moved) {
                    if (onClickedListener != null)
                        onClickedListener.onClicked(this, getLeft(), getTop());
                } else {
                    // performClick runs the standard click handling, such as any OnClickListener
                    // and accessibility events, before the custom tap listener.
                    performClick();
                    if (onViewClickListener != null)
                        onViewClickListener.onViewClick(this);
                }
                return true;
            // A cancelled gesture calls no listener, and the view stays wherever the drag had left
            // it.
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(int left, int top) {
        View bounds = parent != null ? parent : (View) getParent();
        if (bounds != null) {
            // Clamps the view fully inside the bounds. With bounds 1000 px wide and a 100 px view,
            // a left of 950 becomes 900 and -20 becomes 0; if the view is wider than the bounds,
            // max makes it 0.
            left = Math.max(0, Math.min(bounds.getWidth() - getWidth(), left));
            top = Math.max(0, Math.min(bounds.getHeight() - getHeight(), top));
        }
        // Offsets move the view by the difference from where it is now, so moveTo sets an absolute
        // position.
        offsetLeftAndRight(left - getLeft());
        offsetTopAndBottom(top - getTop());
    }
}
