/*
 * Draws text labels as a vertical picker and lets a drag move the selection. setItems turns items
 * into strings, and onMeasure sizes the view to 2 * offset + 1 rows. onDraw paints rows around
 * selectedIndex, shifted by dragOffset, and onTouchEvent turns drag distance into moveBy steps.
 * The listener hears only the final index, when the finger lifts or the gesture is cancelled.
 */
package com.welrerio.wifi.view.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the selected item sits between two divider lines, `offset` items show
 * above and below it, and a drag moves the selection by whole items. With cycling on, the list
 * wraps around at both ends.
 */
public class WheelView extends View {

    public interface OnItemSelectListener {
        void onItemSelected(int selectedIndex);
    }

    /** Colour of the two lines around the selected item. */
    public static class DividerConfig {
        /**
         * Default divider colour. The constructor reads it from a fresh DividerConfig.
         */
        private int color = 0xFF83CDE6;

        public DividerConfig setColor(int color) {
            this.color = color;
            return this;
        }
    }

    private final List<String> labels = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int normalColor = Color.GRAY;
    private int focusColor = Color.BLACK;
    private int offset = 2;
    /**
     * True stops the list at its ends. False wraps it, so moving up from index 0 goes to the last
     * item.
     */
    private boolean cycleDisable = true;
    private int selectedIndex = 0;
    /**
     * Pixels the rows are shifted by the current drag. moveBy steps keep it within half a row,
     * except at a non-cycling end, where it can keep growing.
     */
    private float dragOffset = 0f;
    /**
     * Y of the previous touch event, so each MOVE adds only the new distance.
     */
    private float lastY;
    private OnItemSelectListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16f);
        dividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        dividerPaint.setColor(new DividerConfig().color);
    }

    public void setDividerConfig(DividerConfig config) {
        dividerPaint.setColor(config.color);
        invalidate();
    }

    public void setTextColors(int normalColor, int focusColor) {
        this.normalColor = normalColor;
        this.focusColor = focusColor;
        invalidate();
    }

    /**
     * Rows shown on each side of the selection. This changes the measured height, which is why
     * layout is requested.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        requestLayout();
    }

    /** The size is in sp when small (as in layouts) and in pixels when it comes from a dimension. */
    public void setTextSize(float size) {
        // A size of 16 is taken as sp, giving 32 px at a scaled density of 2, while 48 is taken as
        // 48 px. Row height is twice the text size, so layout is requested.
        float px = size > 40f ? size : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        textPaint.setTextSize(px);
        requestLayout();
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
    }

    /** Items are WheelItems (shown by name) or any objects (shown by toString). */
    public void setItems(List<?> items) {
        labels.clear();
        for (Object item : items) {
            labels.add(item instanceof WheelItem ? ((WheelItem) item).getName() : String.valueOf(item));
        }
        // A selection still within the new list is kept. Otherwise it falls back to 0, which is
        // also the value for an empty list.
        if (selectedIndex >= labels.size()) {
            selectedIndex = 0;
        }
        invalidate();
    }

    public void setSelectedIndex(int index) {
        // Out-of-range indices are ignored and leave the selection as it was.
        if (index >= 0 && index < labels.size()) {
            selectedIndex = index;
            invalidate();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        // Each row is twice the text height, which onMeasure, onDraw and the drag steps all rely
        // on.
        return textPaint.getTextSize() * 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Offset 2 gives five rows: with 32 px text the rows are 64 px, so the wanted height is
        // 320 px, which resolveSize caps by the parent's spec.
        int height = (int) (itemHeight() * (offset * 2 + 1));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = labels.size();
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        // The dividers bound the centre row, half a row above and below the middle. They are drawn
        // even when there are no items.
        canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, dividerPaint);
        canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, dividerPaint);
        if (count == 0) {
            return;
        }
        // ascent is negative, so this is minus the distance from the text's visual centre up to
        // its baseline. Subtracting it at drawText centres each label on its row's y.
        float baseline = (textPaint.descent() + textPaint.ascent()) / 2f;
        // Draws one extra row beyond offset on each side, so a row is already there to slide into
        // view during a drag.
        for (int i = -offset - 1; i <= offset + 1; i++) {
            int index = selectedIndex + i;
            if (cycleDisable && (index < 0 || index >= count)) {
                continue;
            }
            // Brings a wrapped index into 0..count-1 even when it is negative: -2 with 5 items
            // gives ((-2 % 5) + 5) % 5 = 3.
            index = ((index % count) + count) % count;
            float y = centerY + i * h + dragOffset;
            // Only the centre row uses the focus colour, and only while the drag is under half a
            // row.
            textPaint.setColor(i == 0 && Math.abs(dragOffset) < h / 2 ? focusColor : normalColor);
            canvas.drawText(labels.get(index), x, y - baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps parents such as scroll containers from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                float h = itemHeight();
                // Dragging down past half a row selects the previous item and moves the offset
                // back by a row. With 64 px rows, a 40 px drag becomes index - 1 with offset -24.
                // The loop stops when moveBy refuses at an end.
                while (dragOffset > h / 2 && moveBy(-1)) {
                    dragOffset -= h;
                }
                // Same as above for dragging up: past minus half a row, the next item is selected.
                while (dragOffset < -h / 2 && moveBy(1)) {
                    dragOffset += h;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The wheel snaps to the selected row. The listener is told once per gesture, even
                // when the index did not change.
                dragOffset = 0f;
                invalidate();
                if (listener != null) {
                    listener.onItemSelected(selectedIndex);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the selection by one item; false at an end when cycling is off. */
    private boolean moveBy(int step) {
        int count = labels.size();
        if (count == 0) {
            return false;
        }
        int next = selectedIndex + step;
        if (cycleDisable) {
            if (next < 0 || next >= count) {
                return false;
            }
        } else {
            // Adding count first turns -1 into count - 1, and count itself becomes 0.
            next = (next + count) % count;
        }
        selectedIndex = next;
        return true;
    }
}
