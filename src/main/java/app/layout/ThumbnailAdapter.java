/*
 * Binds an endless strip of colour-surface thumbnails. getItemCount reports Integer.MAX_VALUE, and
 * bindItem maps each position onto the item list with a modulo, so the list repeats. Each
 * ColorHolder names a primary drawable resource and may name a secondary one. On a cache miss
 * these are loaded through an Observable wrapped by RxHelper.applySchedulers, stored in a shared
 * LruCache and then set on the holder. setPrimaryColor and setSecondaryColor store tints for later
 * binds. They also recolour the item given to setSelectedItem at once, through the image views
 * bindItem saved on that item. Checked items show one of four state icons.
 */
package app.layout;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import rx.RxHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter {
    /**
     * Called once per created view with its parent, and once per bind with the position and item
     * count.
     */
    private ItemSpacing binder = new ItemSpacing();
    private List items;
    /**
     * LruCache counts each entry as 1 unless sizeOf is overridden, which it is not here. So this
     * figure, one eighth of the maximum heap in bytes, acts as a limit on the number of drawables.
     */
    private int maxCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
    /**
     * Keyed by drawable resource id. The primary and secondary images share it, so a resource used
     * in both roles is loaded only once.
     */
    private LruCache<Integer, BitmapDrawable> cache;
    private int primaryColor = 0;
    private int secondaryColor = 0;
    private ColorHolder selectedItem = null;

    public ThumbnailAdapter(List itemList) {
        this.items = itemList;
        cache = new LruCache<>(maxCacheSize);
    }

    public static class ThumbnailHolder extends RecyclerView.ViewHolder {
        private ImageView iconFirst;
        private ImageView iconFourth;
        private ImageView iconSecond;
        private ImageView iconThird;
        private ImageView primaryImage;
        private ImageView secondaryImage;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            primaryImage = itemView.findViewById(ResIds.colour_surface_thumb_primary);
            secondaryImage = itemView.findViewById(ResIds.colour_surface_thumb_secondary);
            iconFirst = itemView.findViewById(ResIds.iconFirst);
            iconSecond = itemView.findViewById(ResIds.iconSecond);
            iconThird = itemView.findViewById(ResIds.iconThird);
            iconFourth = itemView.findViewById(ResIds.iconFourth);
        }

        static ImageView getIconFirst(ThumbnailHolder thumbnailHolder) {
            return thumbnailHolder.iconFirst;
        }

        static ImageView getIconSecond(ThumbnailHolder thumbnailHolder) {
            return thumbnailHolder.iconSecond;
        }

        static ImageView getIconThird(ThumbnailHolder thumbnailHolder) {
            return thumbnailHolder.iconThird;
        }

        static ImageView getIconFourth(ThumbnailHolder thumbnailHolder) {
            return thumbnailHolder.iconFourth;
        }

        static ImageView getPrimaryImage(ThumbnailHolder thumbnailHolder) {
            return thumbnailHolder.primaryImage;
        }

        static ImageView getSecondaryImage(ThumbnailHolder thumbnailHolder) {
            return thumbnailHolder.secondaryImage;
        }
    }

    /**
     * Runs inside Observable.create. item.colorIndex is used as a resource id, and the result must
     * be a BitmapDrawable or the cast throws. It is cached before being emitted, so later binds of
     * the same resource skip the load.
     */
    private void loadPrimaryDrawable(ThumbnailHolder holder, ColorHolder item, ObservableEmitter emitter) {
        Drawable imageResource = holder.itemView.getContext().getResources().getDrawable(item.colorIndex);
        BitmapDrawable drawable = (BitmapDrawable) imageResource;
        this.cache.put(item.colorIndex, drawable);
        emitter.onNext(drawable);
    }

    /**
     * Runs in the subscriber with the emitted value and writes to the holder captured when
     * bindItem ran.
     */
    private static void applyPrimaryDrawable(ThumbnailHolder holder, Object loaded) {
        BitmapDrawable drawable = (BitmapDrawable) loaded;
        ThumbnailHolder.getPrimaryImage(holder).setImageDrawable(drawable);
    }

    /**
     * Same as loadPrimaryDrawable, but uses item.selectedPosition as the secondary image's
     * resource id.
     */
    private void loadSecondaryDrawable(ThumbnailHolder holder, ColorHolder item, ObservableEmitter emitter) {
        Drawable imageResource = holder.itemView.getContext().getResources().getDrawable(item.selectedPosition);
        BitmapDrawable drawable = (BitmapDrawable) imageResource;
        this.cache.put(item.selectedPosition, drawable);
        emitter.onNext(drawable);
    }

    private static void applySecondaryDrawable(ThumbnailHolder holder, Object loaded) {
        BitmapDrawable drawable = (BitmapDrawable) loaded;
        ThumbnailHolder.getSecondaryImage(holder).setImageDrawable(drawable);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        // Makes the list effectively endless; bindItem wraps positions over the real item list.
        return Integer.MAX_VALUE;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public ThumbnailHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(ResourceIds.item_thumbnail, viewGroup, false);
        this.binder.sizeItemToGroup(viewGroup, inflate);
        return new ThumbnailHolder(inflate);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ThumbnailHolder) viewHolder, position);
    }

    public void bindItem(ThumbnailHolder holder, int position) {
        this.binder.applyItemSpacing(holder.itemView, position, getItemCount());
        // Example: with 5 items, position 12 binds item 12 % 5 = 2. An empty list makes this throw
        // an ArithmeticException.
        ColorHolder item = (ColorHolder) this.items.get(position % this.items.size());
        BitmapDrawable drawable = (BitmapDrawable) this.cache.get(item.colorIndex);
        // On a miss, the image keeps whatever it showed before until the asynchronous load
        // delivers. On a hit, it is set straight away.
        if (drawable == null) {
            RxHelper.applySchedulers(Observable.create(emitter -> {
                loadPrimaryDrawable(holder, item, emitter);
            })).subscribe(loaded -> {
                applyPrimaryDrawable(holder, loaded);
            });
        } else {
            ThumbnailHolder.getPrimaryImage(holder).setImageDrawable(drawable);
        }
        // The tint applies only to tintable items while a primary colour is set. Otherwise a
        // filter of colour 0 replaces any tint this recycled view carried from an earlier item.
        if (this.primaryColor != 0 && item.tintable) {
            ThumbnailHolder.getPrimaryImage(holder).setColorFilter(this.primaryColor);
        } else {
            ThumbnailHolder.getPrimaryImage(holder).setColorFilter(0);
        }
        // A selectedPosition of 0 means there is no secondary image. It is then made INVISIBLE,
        // which keeps its layout space, rather than GONE.
        if (item.selectedPosition != 0) {
            ThumbnailHolder.getSecondaryImage(holder).setVisibility(View.VISIBLE);
            BitmapDrawable drawable2 = (BitmapDrawable) this.cache.get(item.selectedPosition);
            if (drawable2 == null) {
                RxHelper.applySchedulers(Observable.create(emitter -> {
                    loadSecondaryDrawable(holder, item, emitter);
                })).subscribe(loaded -> {
                    applySecondaryDrawable(holder, loaded);
                });
            } else {
                ThumbnailHolder.getSecondaryImage(holder).setImageDrawable(drawable2);
            }
            if (this.secondaryColor != 0) {
                ThumbnailHolder.getSecondaryImage(holder).setColorFilter(this.secondaryColor);
            }
        } else {
            ThumbnailHolder.getSecondaryImage(holder).setVisibility(View.INVISIBLE);
        }
        // Saves the currently bound image views on the item, so the colour setters can recolour
        // the selected item without a rebind.
        item.primaryIcon = ThumbnailHolder.getPrimaryImage(holder);
        item.secondaryIcon = ThumbnailHolder.getSecondaryImage(holder);
        // A checked item shows exactly one icon. State 2, 3 or 4 picks the second, third or fourth
        // icon, and any other state, such as 0 or 1, picks the first. Unchecked items hide all
        // four.
        if (item.checked) {
            int i = item.state;
            if (i == 2) {
                ThumbnailHolder.getIconFirst(holder).setVisibility(ViewGroup.GONE);
                ThumbnailHolder.getIconSecond(holder).setVisibility(View.VISIBLE);
                ThumbnailHolder.getIconThird(holder).setVisibility(ViewGroup.GONE);
                ThumbnailHolder.getIconFourth(holder).setVisibility(ViewGroup.GONE);
            } else if (i == 3) {
                ThumbnailHolder.getIconFirst(holder).setVisibility(ViewGroup.GONE);
                ThumbnailHolder.getIconSecond(holder).setVisibility(ViewGroup.GONE);
                ThumbnailHolder.getIconThird(holder).setVisibility(View.VISIBLE);
                ThumbnailHolder.getIconFourth(holder).setVisibility(ViewGroup.GONE);
            } else if (i == 4) {
                ThumbnailHolder.getIconFirst(holder).setVisibility(ViewGroup.GONE);
                ThumbnailHolder.getIconSecond(holder).setVisibility(ViewGroup.GONE);
                ThumbnailHolder.getIconThird(holder).setVisibility(ViewGroup.GONE);
                ThumbnailHolder.getIconFourth(holder).setVisibility(View.VISIBLE);
            } else {
                ThumbnailHolder.getIconFirst(holder).setVisibility(View.VISIBLE);
                ThumbnailHolder.getIconSecond(holder).setVisibility(ViewGroup.GONE);
                ThumbnailHolder.getIconThird(holder).setVisibility(ViewGroup.GONE);
                ThumbnailHolder.getIconFourth(holder).setVisibility(ViewGroup.GONE);
            }
        } else {
            ThumbnailHolder.getIconFirst(holder).setVisibility(ViewGroup.GONE);
            ThumbnailHolder.getIconSecond(holder).setVisibility(ViewGroup.GONE);
            ThumbnailHolder.getIconThird(holder).setVisibility(ViewGroup.GONE);
            ThumbnailHolder.getIconFourth(holder).setVisibility(ViewGroup.GONE);
        }
    }

    /**
     * Only records the item; nothing is redrawn until a colour setter runs.
     */
    public void setSelectedItem(ColorHolder thumbModel) {
        this.selectedItem = thumbModel;
    }

    /**
     * Saves the colour for future binds. If the selected item is tintable, its primary view from
     * its latest bind is tinted at once.
     */
    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
        ColorHolder colorHolder = this.selectedItem;
        if (colorHolder != null && colorHolder.tintable) {
            this.selectedItem.primaryIcon.setColorFilter(primaryColor);
        }
    }

    /**
     * Unlike setPrimaryColor, this tints the selected item's secondary view without checking
     * tintable, even when that view is INVISIBLE.
     */
    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
        ColorHolder colorHolder = this.selectedItem;
        if (colorHolder != null) {
            this.selectedItem.secondaryIcon.setColorFilter(secondaryColor);
        }
    }
}
