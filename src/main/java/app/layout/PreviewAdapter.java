/*
 * Shows a row of preview cells whose length follows the selected position. Positions 0 to
 * selectedPosition are listed: the earlier ones show a MartixPreview, and the last shows the
 * selected icon instead. bindPreview remembers which recycled item view holds that last cell in
 * selectedView, and hides it once the selected position reaches 3. Clicks and long clicks on a row
 * go to the ItemClickListener with the row's adapter position. setListener must run before holders
 * are created, because each holder copies the listener when it is built.
 */
package app.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.wifi.activity.NewSymphony.view.MartixPreview;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

public class PreviewAdapter extends RecyclerView.Adapter {
    private Context context;
    private ItemClickListener listener;
    private int selectedPosition;
    /**
     * Starts as a detached View, so visibility changes made before any selected row is bound
     * affect nothing on screen.
     */
    private View selectedView;

    public interface ItemClickListener {
        void onItemClick(View view, int i);

        void onItemLongClick(View view, int i);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        // Example: a selectedPosition of 2 gives three rows, positions 0, 1 and 2.
        return this.selectedPosition + 1;
    }

    public PreviewAdapter(Context context) {
        this.context = context;
        this.selectedView = new View(context);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public PreviewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(this.context).inflate(ResourceIds.item_preview, viewGroup, false);
        PreviewHolder previewHolder = new PreviewHolder(inflate, this.listener);
        previewHolder.preview = (MartixPreview) inflate.findViewById(ResIds.preview_view);
        previewHolder.selectedIcon = (ImageView) inflate.findViewById(ResIds.selected_icon_view);
        return previewHolder;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindPreview((PreviewHolder) viewHolder, i);
    }

    class PreviewHolder extends RecyclerView.ViewHolder {
        MartixPreview preview;
        ImageView selectedIcon;

        PreviewHolder(View view, final ItemClickListener itemClickListener) {
            super(view);
            view.setOnClickListener(clickedView -> {
                if (itemClickListener != null) {
                    int adapterPosition = getAdapterPosition();
                    // -1 is RecyclerView.NO_POSITION, which is seen while the holder is being
                    // removed or the data is changing, so such taps are dropped.
                    if (adapterPosition != -1) {
                        itemClickListener.onItemClick(clickedView, adapterPosition);
                    }
                }
            });
            view.setOnLongClickListener(clickedView -> {
                if (itemClickListener == null) {
                    return false;
                }
                int adapterPosition = getAdapterPosition();
                if (adapterPosition == -1) {
                    return false;
                }
                itemClickListener.onItemLongClick(clickedView, adapterPosition);
                // Every path returns false, so the long press is never reported as consumed.
                return false;
            });
        }
    }

    public void bindPreview(PreviewHolder previewHolder, int i) {
        if (i == this.selectedPosition) {
            previewHolder.preview.setVisibility(View.GONE);
            previewHolder.selectedIcon.setVisibility(View.VISIBLE);
            this.selectedView = previewHolder.itemView;
        } else {
            previewHolder.preview.setVisibility(View.VISIBLE);
            previewHolder.selectedIcon.setVisibility(View.GONE);
            // Undoes a GONE that was set while this recycled view held the selected cell at a
            // selected position of 3 or above.
            previewHolder.itemView.setVisibility(View.VISIBLE);
            // This recycled view used to hold the selected cell but now shows another position, so
            // selectedView is swapped for a detached placeholder. Otherwise the rule below would
            // hide this ordinary row.
            if (this.selectedView == previewHolder.itemView) {
                this.selectedView = new View(this.context);
            }
        }
        // Runs on every bind, not only the selected one. Example: a selectedPosition of 3 gives
        // four rows, and the fourth (the selected icon) is GONE. With 2, the third row stays
        // visible.
        if (this.selectedPosition < 3) {
            this.selectedView.setVisibility(View.VISIBLE);
            return;
        }
        this.selectedView.setVisibility(View.GONE);
    }

    public void setSelectedPosition(int i) {
        // Only stores the value. getItemCount and the bound rows change when the adapter is next
        // refreshed, which this method does not trigger.
        this.selectedPosition = i;
    }

    public void setListener(ItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }
}
