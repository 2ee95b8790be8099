package app.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.welrerio.wifi.activity.NewSymphony.view.AutoFilingRecyclerView.AutoFilingRecyclerView;

/**
 * Implements carousel behavior and slide-snapping for transitions between items.
 */
public class CarouselHelper {

    /**
     * When an item sits exactly on its snap point, its neighbours are drawn at 70% height.
     */
    private static final float DEFAULT_MIN_SCALE = 0.7F;
    private AutoFilingRecyclerView recyclerView;
    // Which page (position) of the RecyclerView we're currently on
    private int targetPosition;
    // How long to scroll before we need to switch pages
    private int pageWidth;
    // The current distance that we've scrolled on the current page
    private int scrollDistance;
    private int savedPosition;
    private Context context;
    private float minScale = DEFAULT_MIN_SCALE;
    /**
     * Copied once at construction from the ItemSpacing statics.
     */
    private int edgePadding = ItemSpacing.edgePadding;
    private int itemMargin = ItemSpacing.itemMargin;
    private int itemPadding;
    private int itemWidth;
    private int groupWidth;
    private SnapDistanceHelper snapHelper = new SnapDistanceHelper();
    /**
     * Returns a zero snap distance while atEdge is set.
     *
     * @see LinearSnapHelper#calculateDistanceToFinalSnap(RecyclerView.LayoutManager, View)
     */
    private static class SnapDistanceHelper extends LinearSnapHelper {

        /**
         * Set by the scroll listener when scrolling goes idle. The same listener reads distances
         * back to tell whether a snap is still pending.
         */
        public boolean atEdge = false;
        public int[] distances = new int[]{0, 0};

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {

            if (this.atEdge) {
                this.distances[0] = 0;
                this.distances[1] = 0;
            } else {
                this.distances = super.calculateDistanceToFinalSnap(layoutManager, targetView);
            }
            return this.distances;
        }
    }
    /**
     * One-shot: the listener removes itself on the first layout pass. Widths are computed once, so
     * later resizes do not update pageWidth.
     */
    private void observeLayout() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                groupWidth = recyclerView.getWidth();

                // Example: for 1080 px at density 3, 60 dp is 180 px, so item and page width are
                // 900 px.
                final int edgePaddingPx = ItemSpacing.dpToPx(context, (edgePadding + itemMargin) * 2);

                itemWidth = groupWidth - edgePaddingPx;

                pageWidth = itemWidth;

                // Center the current position
                scrollWithOffset(targetPosition);

            }

        });
    }
    /**
     * Scales the heights of the centered element and its neighbours by the distance from the snap
     * position: the centered element goes from 1.0 at the snap point toward minScale one page away,
     * its neighbours the other way round.
     */
    private void applyScale() {
        // Guards the division below, because pageWidth is 0 until the first layout.
        if (pageWidth == 0) {
            return;
        }

        int position = getCenteredPosition();

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Fraction of a page between the scroll and the centered item's snap point. Example:
        // pageWidth 900, scrollDistance 450, position equal to target gives 0.5. Both the center
        // and the neighbours then get (0.3 × 0.5) + 0.7 = 0.85. At 0, the center is 1.0 and the
        // neighbours are 0.7.
        float distanceFromSnap = Math.abs(scrollDistance - ((position - targetPosition) * pageWidth)) * 1F / pageWidth;

        // Keep the factor above zero
        distanceFromSnap = Math.max(distanceFromSnap, 0.0001F);
        View leftSnapView = null;
        View centerSnapView = null;
        View rightSnapView = null;

        if (position > 0) {
            leftSnapView = layoutManager.findViewByPosition(position - 1);
        }

        centerSnapView = layoutManager.findViewByPosition(position);

        // Requires an adapter to be set.
        if (position < recyclerView.getAdapter().getItemCount() - 1) {
            rightSnapView = layoutManager.findViewByPosition(position + 1);
        }

        if (leftSnapView != null) {
            leftSnapView.setScaleY((1.0F - minScale) * distanceFromSnap + minScale);
        }

        if (centerSnapView != null) {
            centerSnapView.setScaleY((minScale - 1) * distanceFromSnap + 1);
        }

        if (rightSnapView != null) {
            rightSnapView.setScaleY((1.0F - minScale) * distanceFromSnap + minScale);
        }
    }

    /**
     * Attach this Carousel helper to a RecyclerView.
     *
     * @param recyclerView The RecyclerView to attach to
     */
    public void attach(final AutoFilingRecyclerView recyclerView) {
        // A null argument leaves the helper unattached. The other methods that guard on
        // recyclerView then return early, but pause, resume and getCenteredPosition do not.
        if (recyclerView == null) {
            return;
        }

        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView1, int newState) {
                super.onScrollStateChanged(recyclerView1, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // No snapping at the first or second-to-last position
                    snapHelper.atEdge =
                            getCenteredPosition() == 0 ||
                                    getCenteredPosition() == recyclerView.getAdapter().getItemCount() - 2;

                    // All-zero distances mean no snap is pending, so the page has settled. The
                    // scroll origin resets to it, and listeners are told the new page.
                    if (snapHelper.distances[0] == 0 && snapHelper.distances[1] == 0) {
                        scrollDistance = 0;
                        targetPosition = getCenteredPosition();
                        recyclerView.dispatchPageChanged(targetPosition);
                    }
                } else {
                    snapHelper.atEdge = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView1, int dx, int dy) {
                super.onScrolled(recyclerView1, dx, dy);
                // Only dx accumulates, so vertical scrolls are ignored.
                if (dx == 0) {
                    return;
                }
                // scrollDistance is measured from targetPosition's snap point and is reset
                // whenever a page settles.
                scrollDistance += dx;
                applyScale();
            }
        });

        observeLayout();

        snapHelper.attachToRecyclerView(this.recyclerView);
    }

    public void pause() {
        // A second pause while already auto-filing keeps the position saved by the first.
        if (recyclerView.isAutoFiling()) {
            return;
        }

        savedPosition = getCenteredPosition();
        recyclerView.startAutoFiling();
    }

    /**
     * Requires an attached recyclerView with a layout manager.
     */
    public int getCenteredPosition() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        View centeredView = snapHelper.findSnapView(layoutManager);
        int centeredPosition = layoutManager.getPosition(centeredView);
        return centeredPosition;
    }

    /**
     * Scrolls the carousel to have the given position in the center, offset by the edge padding and margin.
     *
     * @param position Position of the item in the RecyclerView
     */
    public void scrollWithOffset(int position) {

        if (recyclerView == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // The layout manager must be a LinearLayoutManager, or this cast throws.
        LinearLayoutManager llm = (LinearLayoutManager) layoutManager;

        // The offset is edgePadding + itemMargin, 30 dp by default, which is 90 px at density 3.
        llm.scrollToPositionWithOffset(position, ItemSpacing.dpToPx(context, edgePadding + itemMargin ));

        // Resets the origin so applyScale measures from the new target's snap point. Scaling is
        // posted so it runs after this call returns, on a later turn of the UI thread.
        scrollDistance = 0;
        targetPosition = position;
        recyclerView.dispatchPageChanged(targetPosition);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                applyScale();
            }
        });
    }

    /**
     * Scrolls the carousel to have the given position in the center.
     *
     * @param position Position of the item in the RecyclerView
     */
    public void scrollToPosition(int position) {
        scrollTo(position, false);
    }

    /**
     * Scrolls the carousel to have the given position in the center.
     *
     * @param position Position of the item in the RecyclerView
     */
    public void scrollTo(int position, boolean smooth) {
        if (recyclerView == null) {
            return;
        }
        if (smooth) {
            // The smooth path does not touch scrollDistance or targetPosition here. They update
            // through the scroll listener once scrolling goes idle.
            recyclerView.smoothScrollToPosition(position);
        } else {
            scrollWithOffset(position);
        }
    }

    public void setItemPadding(int padding) {
        this.itemPadding = padding;
        this.targetPosition = padding;
    }

    public void resume() {
        // Acts only while auto-filing, restoring the position saved by pause.
        if (!recyclerView.isAutoFiling()) {
            return;
        }

        recyclerView.stopAutoFiling();
        scrollToPosition(savedPosition);
    }
}
