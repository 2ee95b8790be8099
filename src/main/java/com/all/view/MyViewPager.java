/*
 * Both touch hooks return false, so the pager neither intercepts nor consumes touches, and every
 * drag reaches the page's children.
 */
package com.all.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The device page's pager. Pages hold colour wheels and sliders that are dragged sideways, so the
 * pager itself does not swipe: only the tab strip changes the page, and it jumps there directly.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        // Forces smooth scrolling off for one-argument calls; callers using setCurrentItem(int,
        // boolean) can still animate.
        super.setCurrentItem(item, false);
    }
}
