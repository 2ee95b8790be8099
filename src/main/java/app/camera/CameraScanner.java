package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Hands the camera preview's picture to onPreviewFrame about ten times a second while the owner
 * is started, until the owner is destroyed or stop() is called.
 */
public abstract class CameraScanner {
    static final long FRAME_MS = 100L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PreviewView previewView;
    private final LifecycleOwner owner;
    private final LifecycleEventObserver observer = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            stop();
        }
    };
    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                Bitmap bitmap = previewView.getBitmap();
                if (bitmap != null) {
                    onPreviewFrame(bitmap);
                }
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public CameraScanner(Context context, LifecycleOwner owner, PreviewView previewView) {
        this.owner = owner;
        this.previewView = previewView;
        owner.getLifecycle().addObserver(observer);
        handler.post(frameTask);
    }

    public abstract void onPreviewFrame(Bitmap bitmap);

    public void stop() {
        handler.removeCallbacks(frameTask);
        owner.getLifecycle().removeObserver(observer);
    }
}
