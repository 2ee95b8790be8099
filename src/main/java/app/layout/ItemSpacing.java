package app.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * CarouselHelper copies edgePadding and itemMargin into its own fields when it is constructed.
 * Changes to these statics reach only helpers created afterwards.
 */
public class ItemSpacing {
    /**
     * Horizontal padding on both sides of each item, in dp
     */
    public static int edgePadding = 15;
    /**
     * Extra outer margin before the first and after the last item, in dp
     */
    public static int itemMargin = 15;

    /**
     * Written by sizeItemToGroup and applied by applyItemSpacing. Until sizeItemToGroup runs,
     * items get width 0.
     */
    private int itemWidth;

    /**
     * Converts dp to actual screen pixels
     *
     * @param context Android context
     * @param dp      Size in dp
     * @return Size in pixels
     */
    public static int dpToPx(Context context, float dp) {
        // Example: 15 dp at density 2.75 is 41.25, plus 0.5 is 41.75, which casts to 41 px. The
        // cast truncates toward zero, so negative dp values are not rounded to the nearest pixel.
        float scaleFactor = context.getResources().getDisplayMetrics().density;
        // Add 0.5 to round to the nearest integer
        return (int) (dp * scaleFactor + 0.5f);
    }

    /**
     * Applies a set of margins to the item
     *
     * @param view   Item to apply margins to
     * @param left   px
     * @param top    px
     * @param right  px
     * @param bottom px
     */
    private void applyMargins(View view, int left, int top, int right, int bottom) {
        // The item's layout params must be MarginLayoutParams, or this cast throws.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (lp.leftMargin != left || lp.topMargin != top ||
                lp.rightMargin != right || lp.bottomMargin != bottom) {
            lp.setMargins(left, top, right, bottom);
        }

        // Assign precise width
        lp.width = itemWidth;

        view.setLayoutParams(lp);
    }

    /**
     * Applies the item spacing to a View.
     *
     * @param item  The item to apply spacing to
     * @param index The zero-based index of the item in the list
     * @param count The total number of items in the list
     */
    public void applyItemSpacing(View item, int index, int count) {

        // Example at density 2: edge is 30 px, and the first item's left margin is 30 + 30 = 60
        // px. With count 1, the single item gets both outer margins.
        final int edge = dpToPx(item.getContext(), edgePadding);

        // Pad the item on both sides
        item.setPadding(edge, 0, edge, 0);

        // Only the first and last item get an outer margin
        int leftMargin = (index == 0) ? edge + dpToPx(item.getContext(), itemMargin) : 0;
        int rightMargin = (index == (count - 1)) ? edge + dpToPx(item.getContext(), itemMargin) : 0;

        applyMargins(item, leftMargin, 0, rightMargin, 0);

    }

    /**
     * Sets the width of an item's View to the group's width minus padding and margin on both sides.
     *
     * @param group The parent ViewGroup
     * @param item  The child item View
     */
    public void sizeItemToGroup(ViewGroup group, View item) {
        // The item must already carry RecyclerView.LayoutParams, or this cast throws.
        RecyclerView.LayoutParams itemLayoutParams = (RecyclerView.LayoutParams) item.getLayoutParams();

        // Fix the item view to the group's width, minus padding from both sides, minus margins (twice)
        int preciseWidth = group.getWidth() - dpToPx(item.getContext(), (edgePadding + itemMargin) * 2);

        itemWidth = preciseWidth;

        // Assign precise width
        itemLayoutParams.width = preciseWidth;
        item.setLayoutParams(itemLayoutParams);
    }
}
