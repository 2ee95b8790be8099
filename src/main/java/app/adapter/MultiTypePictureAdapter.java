package app.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.PictureService;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResId;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import picture.HeaderItem;
import picture.PictureItem;

import app.user.AppSettings;

/**
 * Header items go with 0 and picture items with 1, both in the constructor and in bindItem. These
 * must stay in step.
 */
public class MultiTypePictureAdapter extends o3.a_2 {
    private OnItemSelectedListener listener;

    public MultiTypePictureAdapter(List list) {
        super(list);
        n0(0, LayoutIds.item_picture_header);
        n0(1, LayoutIds.item_picture);
    }

    /**
     * Runs on the io thread and checks the local cache before fetching. A null fetched bitmap
     * emits nothing, so the spinner stays. Fetch errors go to showLoadFailed, not to the emitter.
     */
    private static void loadPicture(PictureItem pictureItem, CircleImageView circleImageView, ProgressBar progressBar, ObservableEmitter observableEmitter) {
        Bitmap cached = AppSettings.getInstance().loadBitmap(pictureItem.imageName, App.getInstance().getPicturesDir());
        if (cached == null) {
            PictureService.fetchSceneIcon(pictureItem.imageName).subscribe(
                    (bitmap) -> emitIfNotNull(observableEmitter, bitmap),
                    (throwable) -> showLoadFailed(circleImageView, progressBar, throwable)
            );
        } else {
            observableEmitter.onNext(cached);
        }
    }

    private static void showPicture(CircleImageView circleImageView, ProgressBar progressBar, Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        circleImageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        circleImageView.setImageBitmap(bitmap);
    }

    private static void showLoadError(CircleImageView circleImageView, ProgressBar progressBar, Throwable throwable) {
        circleImageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void notifyListener(PictureItem pictureItem, View view) {
        OnItemSelectedListener listener = this.listener;
        if (listener != null)
            listener.onItemSelected(pictureItem.imageName);
    }

    private void bindHeader(o3.d_2 holder, HeaderItem headerItem) {
        holder.P(ResId.header_title, headerItem.title);
    }

    private void bindPicture(o3.d_2 holder, PictureItem pictureItem) {
        holder.P(ResId.title, pictureItem.title);
        CircleImageView circleImageView = (CircleImageView) holder.M(ResId.icon);
        ProgressBar progressBar = (ProgressBar) holder.M(ResId.progress_bar);
        // The load runs on io and the result is shown on the main thread, because view updates
        // must stay on the main thread.
        Observable.create((observable) -> loadPicture(pictureItem, circleImageView, progressBar, observable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (obj) -> showPicture(circleImageView, progressBar, obj),
                        (throwable) -> showLoadError(circleImageView, progressBar, throwable)
                );
        holder.M(ResId.item_layout).setOnClickListener(
                (view) -> notifyListener(pictureItem, view)
        );
    }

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
    protected void K(o3.d_2 holder, Object obj) {
        bindItem(holder, (q3.a_2) obj);
    }

    /**
     * Only 0 binds a header and 1 binds a picture. Any other value binds nothing.
     */
    protected void bindItem(o3.d_2 holder, q3.a_2 item) {
        int viewType = holder.l();
        if (viewType != 0) {
            if (viewType == 1) {
                bindPicture(holder, (PictureItem) item);
            }
        } else
            bindHeader(holder, (HeaderItem) item);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(String str);
    }

}
