/*
 * The constructor registers a lifecycle observer and posts frameTask to a main-looper Handler.
 * frameTask reposts itself every FRAME_INTERVAL_MS and only grabs a bitmap while the owner is at
 * least STARTED. Subclasses override onPreviewFrame to use the frames. stop, called directly or on
 * ON_DESTROY, sets the stopped flag, drops pending posts and unregisters the observer.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Hands the picture of a camera preview to onPreviewFrame about ten times a second, on the main
 * thread, while the owner is started. It stops for good on stop() or when the owner is destroyed.
 */
public abstract class CameraScanner {
    private static final long FRAME_INTERVAL_MS = 100;

    private final PreviewView previewView;
    private final LifecycleOwner owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean stopped = false;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            // Checked first because stop may run inside onPreviewFrame, before the repost below;
            // the next run then ends here without posting again.
            if (stopped) return;
            if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                // PreviewView.getBitmap gives null while no preview is showing, so such ticks are
                // skipped.
                Bitmap bitmap = previewView.getBitmap();
                if (bitmap != null) {
                    onPreviewFrame(bitmap);
                }
            }
            // Reposted even while the owner is below STARTED, so frames resume by themselves once
            // it starts again.
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            stop();
        }
    };

    public CameraScanner(Context context, LifecycleOwner owner, PreviewView previewView) {
        this.owner = owner;
        this.previewView = previewView;
        owner.getLifecycle().addObserver(lifecycleObserver);
        // Posted rather than run inline, so the first frame is taken only after construction,
        // including any subclass constructor, has finished.
        handler.post(frameTask);
    }

    public void onPreviewFrame(Bitmap bitmap) {
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(frameTask);
        owner.getLifecycle().removeObserver(lifecycleObserver);
    }
}
