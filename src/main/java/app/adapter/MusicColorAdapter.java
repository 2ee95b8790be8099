/*
 * Shows a grid of MusicColor swatches followed by one extra cell that acts as an add button, and
 * forwards taps to a single MusicColorListener. The adapter reports one more item than its
 * submitted list and gives the last position a separate view type. It binds that position as the
 * add cell, so getItem is called only for real colors. Attaching to a RecyclerView installs a
 * four-column grid and bottom spacing, and list updates are diffed by object identity and equals.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import holder.ColorViewHolder;

public class MusicColorAdapter extends ListAdapter<MusicColor, ColorViewHolder> {
    private int[][] stateEnabled = new int[][] {
            new int[] { android.R.attr.state_enabled} // enabled
    };

    /**
     * Column count for the GridLayoutManager created in onAttachedToRecyclerView.
     */
    private static int spanCount = 4;

    private MusicColorListener listener;

    //增加按钮类型标志
    private static int addViewType = -1;

    public interface MusicColorListener {
        void onAddClick();
        void onColorClick(int position);
        void onColorLongClick(MusicColor color);
    }

    public void setListener(MusicColorListener listener) {
        this.listener = listener;
    }

    static class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Rounds dp to pixels by adding 0.5 before truncating: at density 2.0, 16dp gives 32.5 and
         * returns 32; at 1.5 it gives 24.5 and returns 24.
         */
        private int dpToPx(Context context, int dp) {
            float density = context.getResources().getDisplayMetrics().density;
            return  (int)((float)dp * density + 0.5F);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom edge gets spacing, 16dp under every cell including the add cell;
            // left, right and top stay 0.
            outRect.bottom = dpToPx(view.getContext(), 16);
        }
    }

    public MusicColorAdapter() {
        super(new DiffUtil.ItemCallback<MusicColor>() {
            @Override
            public boolean areContentsTheSame(MusicColor oldItem, MusicColor newItem) {
                return sameContent(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(MusicColor oldItem, MusicColor newItem) {
                return sameIdentity(oldItem, newItem);
            }

            // Two entries count as the same item only if they are the same object, so an equal but
            // newly created MusicColor is diffed as a removal plus an insertion.
            public boolean sameIdentity(MusicColor oldItem, MusicColor newItem) {
                return oldItem == newItem;
            }

            // Content equality relies on MusicColor.equals, which decides whether an item kept by
            // identity is rebound.
            public boolean sameContent(MusicColor oldItem, MusicColor newItem) {
                return oldItem.equals(newItem);
            }
        });

    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                ResourceIds.B1,
                parent,
                false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Runs on every attach, so the adapter, not the hosting screen, chooses the four-column
        // grid layout.
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), spanCount));
        recyclerView.addItemDecoration(new GridSpacingDecoration());
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    public void bindItem(final ColorViewHolder holder, final int position) {
        // The add cell is detected by view type, which getItemViewType gives only to the last
        // position.
        if(holder.getItemViewType() == addViewType) {
            final AppCompatImageView colorCtv = (AppCompatImageView) holder.getView(ResIds.e6);
            colorCtv.setImageResource(ResourceIds.q0);
            // A fully transparent tint leaves the add icon in its own colors.
            colorCtv.setColorFilter(0x00000000);
            colorCtv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddClicked(view);
                }
            });
        } else {
            final MusicColor musicColor = getItem(position);
            final AppCompatImageView colorCtv = (AppCompatImageView) holder.getView(ResIds.e6);
            // ImageView.setColorFilter(int) applies the color with SRC_ATOP, so the drawable's
            // shape is drawn in this entry's RGB value.
            colorCtv.setColorFilter(musicColor.getRGB());
            // The holder, not the bound position, is passed on, so the index is read at the moment
            // of the tap.
            colorCtv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onColorClicked(holder, view);
                }
            });
            colorCtv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return onColorLongClicked(musicColor, view);
                }
            });
        }
    }

    private void onColorClicked(ColorViewHolder viewHolder, View view) {
        if (this.listener == null) {
            return;
        }
        // getAdapterPosition reflects moves made since binding; -1 means the holder no longer maps
        // to a position, so the tap is dropped.
        int pos = viewHolder.getAdapterPosition();
        if(pos == -1) {
            return;
        } else {
            this.listener.onColorClick(pos);
        }

    }

    private void onAddClicked(View view) {
        if (this.listener == null) {
            return;
        }
        this.listener.onAddClick();
    }

    /**
     * Returns true, consuming the long press, only when a listener receives it; the color passed
     * is the object captured at bind time.
     */
    private boolean onColorLongClicked(MusicColor color, View view) {
        if (this.listener == null) {
            return false;
        }
        this.listener.onColorLongClick(color);
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // With three colors getItemCount is 4, so position 3 gets -1; with an empty list, position
        // 0 is the add cell.
        if (position == getItemCount() -1) {
            return this.addViewType;
        }
        // Real colors get the base type 0, which differs from -1.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Adds the trailing add cell to the size of the submitted list.
        return super.getItemCount() + 1;
    }
}
