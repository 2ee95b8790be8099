/*
 * Keeps sixteen colours in an int array and draws them as a 4 x 4 grid of rounded cells. On a
 * finger lift it opens a ColorPickerPopup for the cell under the finger. cellBounds fills one
 * shared RectF, so onDraw must draw each cell right after computing its bounds. A confirmed pick
 * is written through setColorAt before the listener hears of it, while live changes in the picker
 * are ignored.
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

import app.picker.ColorPickerPopup;

/**
 * Sixteen colour slots in a 4 x 4 grid (0 = empty slot). A tap on a slot opens a colour picker;
 * the confirmed colour goes into the slot and is reported with the slot index.
 */
public class Color16View extends View {

    public interface OnColorChangedListener {
        void onColorChanged(Integer index, int color);
    }

    private static final int COUNT = 16;
    private static final int COLUMNS = 4;
    /**
     * A zero entry means an empty slot: it gets no fill and opens the picker on white.
     */
    private final int[] colors = new int[COUNT];
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cell = new RectF();
    private boolean textVisible = false;
    private OnColorChangedListener listener;

    public Color16View(Context context) {
        this(context, null);
    }

    public Color16View(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(Color.LTGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
        textPaint.setColor(Color.GRAY);
    }

    public int[] getColors() {
        // Returns a copy, so a caller can change slots only through setColorAt.
        return colors.clone();
    }

    public void setColor(int index, int color) {
        setColorAt(index, color);
    }

    /**
     * An index outside 0..15 is silently ignored; setColor forwards here unchanged.
     */
    public void setColorAt(int index, int color) {
        if (index >= 0 && index < COUNT) {
            colors[index] = color;
            invalidate();
        }
    }

    public void setTextVisible(boolean visible) {
        textVisible = visible;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The height resolves towards the measured width, so the grid is square whenever the
        // parent allows it.
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    private void cellBounds(int index) {
        // Each cell is a quarter of the width and a quarter of the height, so a 400 x 400 view
        // gives 100 x 100 cells.
        float w = getWidth() / (float) COLUMNS, h = getHeight() / (float) (COUNT / COLUMNS);
        // The gap is three stroke widths (3 dp) on every side, so neighbouring cells are 6 dp
        // apart. At a density of 2, cell 0 is (6, 6, 94, 94).
        float gap = borderPaint.getStrokeWidth() * 3;
        int row = index / COLUMNS, column = index % COLUMNS;
        cell.set(column * w + gap, row * h + gap, (column + 1) * w - gap, (row + 1) * h - gap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = borderPaint.getStrokeWidth() * 4;
        for (int i = 0; i < COUNT; i++) {
            cellBounds(i);
            if (colors[i] != 0) {
                // Alpha is forced opaque so any stored non-zero value shows as a solid colour.
                cellPaint.setColor(colors[i] | 0xFF000000);
                canvas.drawRoundRect(cell, radius, radius, cellPaint);
            }
            canvas.drawRoundRect(cell, radius, radius, borderPaint);
            if (textVisible) {
                // Labels count from 1 to 16; subtracting half of ascent plus descent centres the
                // glyphs vertically.
                canvas.drawText(String.valueOf(i + 1), cell.centerX(),
                        cell.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Consuming ACTION_DOWN is what makes the later ACTION_UP arrive here.
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // Scales the touch to grid units. For example, x = 250 on a 400 px width gives column 2,
        // and y = 390 on a 400 px height gives row 3, so the index is 14.
        int column = (int) (event.getX() * COLUMNS / Math.max(1, getWidth()));
        int row = (int) (event.getY() * (COUNT / COLUMNS) / Math.max(1, getHeight()));
        // The clamps cover lifts on or past the edges; for example, x = 400 gives column 4, which
        // becomes 3.
        final int index = Math.min(COUNT - 1, Math.max(0, row * COLUMNS + Math.min(COLUMNS - 1, column)));
        // Runs the standard click handling, including any OnClickListener, before the popup opens.
        performClick();
        new ColorPickerPopup(getContext(), colors[index] == 0 ? Color.WHITE : colors[index]) {
            @Override
            public void onConfirm(int r, int g, int b) {
                // Color.rgb always yields an opaque value, so even a confirmed black (0xFF000000)
                // is never taken for an empty slot.
                int color = Color.rgb(r, g, b);
                setColorAt(index, color);
                if (listener != null) {
                    listener.onColorChanged(index, color);
                }
            }

            @Override
            public void onColorChanged(int r, int g, int b) {
            }
        }.showPopup(this);
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
