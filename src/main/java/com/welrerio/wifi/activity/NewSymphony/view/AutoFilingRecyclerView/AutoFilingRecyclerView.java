/*
 * Holds the current page and a self-reposting task that runs only while auto-filing is on. The
 * snapping helper must call dispatchPageChanged as pages settle, because currentPage changes
 * nowhere else. If it is never called, each tick aims at the same next page again. startAutoFiling
 * and stopAutoFiling control the task through the view's message queue.
 */
package com.welrerio.wifi.activity.NewSymphony.view.AutoFilingRecyclerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Paged carousel: the helper that snaps it reports each settled page through dispatchPageChanged,
 * which tells the page listener. While auto-filing, it moves on to the next page by itself every
 * AUTO_FILING_DELAY ms, centring that page; stopAutoFiling ends it.
 */
public class AutoFilingRecyclerView extends RecyclerView {
    private static final long AUTO_FILING_DELAY = 3000L;

    public interface OnPageChangeListener {
        void onPageChanged(int page);
    }

    private OnPageChangeListener onPageChangeListener;
    private int currentPage;
    private boolean autoFiling;
    private final Runnable autoFilingTask = new Runnable() {
        @Override
        public void run() {
            // If the next page is already laid out, the task scrolls by the distance between its
            // centre and the recycler's centre. For a page spanning 1100 to 2100 px in a 1080 px
            // wide view, that is 1600 - 540 = 1060 px.
            View next = getLayoutManager() == null ? null : getLayoutManager().findViewByPosition(currentPage + 1);
            if (next != null) {
                smoothScrollBy((next.getLeft() + next.getRight()) / 2 - getWidth() / 2, 0);
            } else {
                // A page that is not yet laid out has no position to centre on, so the task asks
                // the layout manager to bring it into view instead.
                smoothScrollToPosition(currentPage + 1);
            }
            // The task schedules its own next run, so it repeats every AUTO_FILING_DELAY ms until
            // removeCallbacks stops it.
            postDelayed(this, AUTO_FILING_DELAY);
        }
    };

    public AutoFilingRecyclerView(Context context) {
        super(context);
    }

    public AutoFilingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFilingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void dispatchPageChanged(int page) {
        currentPage = page;
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(page);
        }
    }

    public boolean isAutoFiling() {
        return autoFiling;
    }

    public void startAutoFiling() {
        autoFiling = true;
        // Removing any pending run first keeps a repeated start from running two timers and
        // scrolling twice as often.
        removeCallbacks(autoFilingTask);
        postDelayed(autoFilingTask, AUTO_FILING_DELAY);
    }

    public void stopAutoFiling() {
        autoFiling = false;
        removeCallbacks(autoFilingTask);
    }
}
