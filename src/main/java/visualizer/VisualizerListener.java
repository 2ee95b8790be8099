package visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Listens to a TextureView's surface and draws each pushed audio frame onto it with the renderer
 * the callback supplied, showing at most samples values per frame. pushFrame may be called from
 * any thread.
 */
public class VisualizerListener implements TextureView.SurfaceTextureListener {
    private final Context context;
    private final int samples;
    private VisualizerCallback callback;
    private Surface surface;

    public VisualizerListener(Context context, int samples) {
        this.context = context;
        this.samples = samples;
    }

    public void setCallback(VisualizerCallback callback) {
        this.callback = callback;
    }

    public synchronized void pushFrame(AudioFrame frame) {
        VisualizerFrame renderer = callback == null ? null : callback.getFrame();
        if (surface == null || renderer == null) return;
        Canvas canvas;
        try {
            canvas = surface.lockCanvas(null);
        } catch (RuntimeException e) {
            return;
        }
        try {
            renderer.draw(canvas, frame, samples);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        onSurfaceTextureSizeChanged(texture, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (callback != null && width > 0 && height > 0) {
            callback.onSurfaceChanged(context, width, height);
        }
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
