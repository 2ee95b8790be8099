/*
 * Keeps a row of text tabs inside a horizontal scroll view and ties it to one ViewPager in both
 * directions: a tab tap calls setCurrentItem, and the pager's page-change callback calls select.
 * Nothing is built until setViewPager is called. The tabs are a snapshot of the adapter's titles,
 * so notifyDataSetChanged must be called again whenever the pages change.
 */
package com.welrerio.wifi.view.Indicator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs named by the pager adapter's page titles. A tap on a tab shows its page, and the
 * tab of the page shown is highlighted.
 */
public class TabPageIndicator extends HorizontalScrollView {
    private final LinearLayout tabs;
    private ViewPager viewPager;
    private int selected = 0;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the row to the full width when the tabs are narrower than the view, so the
        // weights below can share the space.
        setFillViewport(true);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Builds the tabs right away from whatever adapter the pager already has.
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the adapter's titles. */
    public void notifyDataSetChanged() {
        tabs.removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // With no pager or no adapter the row is left empty.
        if (adapter == null) {
            return;
        }
        // The padding is 12 dp on every side of each tab.
        int pad = (int) (getResources().getDisplayMetrics().density * 12);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(v -> setCurrentItem(position));
            // A width of 0 with weight 1 gives every tab an equal share of the row.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Highlights the pager's current page, since the new tabs start in the default colour.
        select(viewPager.getCurrentItem());
    }

    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        // The highlight is also updated directly, so it changes even without a pager, or when the
        // page is already current and no change callback fires.
        select(item);
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            // Exactly one tab (the selected one) gets the highlight colour and the rest turn grey;
            // a position outside the range leaves every tab grey.
            tab.setTextColor(i == selected ? 0xFF2196F3 : Color.GRAY);
        }
    }
}
