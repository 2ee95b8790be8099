/*
 * Builds seven equal-width TextViews in code and keeps their on/off state in a parallel boolean
 * array. refresh repaints every day from that array. A tap or setWeekSelect changes the array
 * first and repaints after. Only a tap notifies the listener, and it passes a copy of the array.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;

/**
 * Seven day toggles in a row, Sunday (index 0) to Saturday (index 6). A tap flips a day and
 * reports the whole selection.
 */
public class WeekPickView extends LinearLayout {

    public interface WeekSelectListener {
        void onWeekSelect(boolean[] weekDays);
    }

    /**
     * Index i matches dayViews[i]. Both arrays always hold exactly seven entries, with 0 being
     * Sunday.
     */
    private final boolean[] selected = new boolean[7];
    private final TextView[] dayViews = new TextView[7];
    private WeekSelectListener listener;

    public WeekPickView(Context context) {
        this(context, null);
    }

    public WeekPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // getShortWeekdays is indexed by the Calendar day constants, where Sunday is 1, so names[i
        // + 1] maps index 0 to Sunday and index 6 to Saturday. Element 0 is not used.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        // This is 6 dp of vertical padding in pixels, for example 12 px at density 2.
        int pad = (int) (getResources().getDisplayMetrics().density * 6);
        for (int i = 0; i < 7; i++) {
            final int index = i;
            TextView day = new TextView(context);
            day.setText(names[i + 1]);
            day.setGravity(Gravity.CENTER);
            day.setPadding(0, pad, 0, pad);
            // The order is flip, repaint, then report, so the listener sees the new state and the
            // circles already match it.
            day.setOnClickListener(v -> {
                selected[index] = !selected[index];
                refresh();
                if (listener != null) {
                    listener.onWeekSelect(getWeekSelect());
                }
            });
            dayViews[i] = day;
            // Width 0 with weight 1 splits the row evenly among the seven days.
            addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        refresh();
    }

    public void setOnWeekSelectListener(WeekSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Copies a seven-day array into the view without calling the listener. A null or short array
     * clears the missing days: a length of 5 leaves Friday and Saturday off. Entries past index 6
     * are ignored.
     */
    public void setWeekSelect(boolean[] weekDays) {
        for (int i = 0; i < 7; i++) {
            selected[i] = weekDays != null && i < weekDays.length && weekDays[i];
        }
        refresh();
    }

    public boolean[] getWeekSelect() {
        // Returns a copy, so callers cannot change the view's state without going through refresh.
        return selected.clone();
    }

    private void refresh() {
        for (int i = 0; i < 7; i++) {
            // Each pass makes new drawables: a filled blue circle for a selected day and a
            // transparent one otherwise.
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(selected[i] ? 0xFF2196F3 : Color.TRANSPARENT);
            dayViews[i].setBackground(background);
            dayViews[i].setTextColor(selected[i] ? Color.WHITE : Color.GRAY);
        }
    }
}
