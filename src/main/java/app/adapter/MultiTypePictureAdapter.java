/*
 * Drives a RecyclerView that mixes section headers and picture tiles. Each picture tile loads its
 * bitmap asynchronously and reports a tapped picture's image name to a listener. onBindViewHolder
 * dispatches by the holder's view type to bindHeader or bindPicture. bindPicture cancels any load
 * still running for that holder, then starts one on the IO scheduler that tries the local picture
 * cache before fetching from PictureService, and shows the result on the main thread.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.PictureService;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResId;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import picture.HeaderItem;
import picture.PictureItem;

import app.user.AppSettings;

/**
 * Header items go with 0 and picture items with 1, both in getItemViewType/onCreateViewHolder and
 * in bindItem. These must stay in step.
 */
public class MultiTypePictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List list;
    private OnItemSelectedListener listener;
    /**
     * Tracks the running load per holder so that a rebind can dispose it. Otherwise a late bitmap
     * for a previous item could land in a recycled tile. Weak keys let discarded holders drop
     * their entries.
     */
    private final Map<RecyclerView.ViewHolder, Disposable> loads = new WeakHashMap<>();

    public MultiTypePictureAdapter(List list) {
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position) instanceof HeaderItem ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == 0 ? LayoutIds.item_picture_header : LayoutIds.item_picture;
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. Inflating with
        // attachToRoot false lets RecyclerView attach the view itself while still using the
        // parent's layout params.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false)) {
        };
    }

    /**
     * Runs on the IO thread. A cached bitmap is emitted at once; otherwise the network fetch is
     * started.
     */
    private static void loadPicture(PictureItem pictureItem, CircleImageView circleImageView, ProgressBar progressBar, ObservableEmitter observableEmitter) {
        Bitmap cached = AppSettings.getInstance().loadBitmap(pictureItem.imageName, App.getInstance().getPicturesDir());
        if (cached == null) {
            // The fetch subscription becomes the emitter's disposable, so disposing the tile's
            // load also cancels the fetch. A fetch error goes to showLoadFailed rather than to the
            // emitter, so the outer error handler never sees it.
            observableEmitter.setDisposable(PictureService.fetchSceneIcon(pictureItem.imageName).subscribe(
                    (bitmap) -> emitIfNotNull(observableEmitter, bitmap),
                    (throwable) -> showLoadFailed(circleImageView, progressBar, throwable)
            ));
        } else {
            observableEmitter.onNext(cached);
        }
    }

    private static void showPicture(CircleImageView circleImageView, ProgressBar progressBar, Object picture) {
        Bitmap bitmap = (Bitmap) picture;
        circleImageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        circleImageView.setImageBitmap(bitmap);
    }

    /**
     * On error the image is hidden and the progress bar stays visible.
     */
    private static void showLoadError(CircleImageView circleImageView, ProgressBar progressBar, Throwable throwable) {
        circleImageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void notifyListener(PictureItem pictureItem, View view) {
        OnItemSelectedListener listener = this.listener;
        if (listener != null)
            listener.onItemSelected(pictureItem.imageName);
    }

    private void bindHeader(RecyclerView.ViewHolder holder, HeaderItem headerItem) {
        ((TextView) holder.itemView.findViewById(ResId.header_title)).setText(headerItem.title);
    }

    private void bindPicture(RecyclerView.ViewHolder holder, PictureItem pictureItem) {
        ((TextView) holder.itemView.findViewById(ResId.title)).setText(pictureItem.title);
        CircleImageView circleImageView = (CircleImageView) holder.itemView.findViewById(ResId.icon);
        ProgressBar progressBar = (ProgressBar) holder.itemView.findViewById(ResId.progress_bar);
        // Disposes the previous load before starting this item's, so only the current item's
        // bitmap reaches these views.
        Disposable previous = loads.remove(holder);
        if (previous != null)
            previous.dispose();
        // subscribeOn moves the cache read and the fetch start off the main thread, and observeOn
        // brings the bitmap back to it for the view update.
        loads.put(holder, Observable.create((observable) -> loadPicture(pictureItem, circleImageView, progressBar, observable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (picture) -> showPicture(circleImageView, progressBar, picture),
                        (throwable) -> showLoadError(circleImageView, progressBar, throwable)
                ));
        // The click listener captures this item, so each rebind replaces it with the new item's.
        holder.itemView.findViewById(ResId.item_layout).setOnClickListener(
                (view) -> notifyListener(pictureItem, view)
        );
    }

    /**
     * A null bitmap from the fetch is dropped, leaving the tile in its loading state.
     */
    private static void emitIfNotNull(ObservableEmitter observableEmitter, Bitmap bitmap) {
        if (bitmap != null)
            observableEmitter.onNext(bitmap);
    }

    private static void showLoadFailed(CircleImageView circleImageView, ProgressBar progressBar, Throwable throwable) {
        circleImageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(holder, list.get(position));
    }

    protected void bindItem(RecyclerView.ViewHolder holder, Object item) {
        // View type 0 binds a header and 1 binds a picture; any other type leaves the holder
        // untouched.
        int viewType = holder.getItemViewType();
        if (viewType != 0) {
            if (viewType == 1) {
                bindPicture(holder, (PictureItem) item);
            }
        } else
            bindHeader(holder, (HeaderItem) item);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(String imageName);
    }

}
