package visualizer;

import android.content.Context;

/**
 * Told by VisualizerListener when its surface gets a size; the callback answers by handing a
 * frame renderer for that size to setFrame.
 */
public abstract class VisualizerCallback {
    private volatile VisualizerFrame frame;

    public abstract void onSurfaceChanged(Context context, int width, int height);

    public void setFrame(VisualizerFrame frame) {
        this.frame = frame;
    }

    public VisualizerFrame getFrame() {
        return frame;
    }
}
