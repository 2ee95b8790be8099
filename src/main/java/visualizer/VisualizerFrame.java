package visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Draws an audio frame as a waveform line across a surface of the given size. */
public class VisualizerFrame {
    private final int width;
    private final int height;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VisualizerFrame(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** Draws at most maxSamples values; each is a signed byte around the vertical centre. */
    public void draw(Canvas canvas, AudioFrame frame, int maxSamples) {
        canvas.drawColor(Color.BLACK);
        int count = Math.min(frame.length, maxSamples);
        if (count < 2) return;
        float mid = height / 2f;
        float step = (float) width / (count - 1);
        float lastX = 0;
        float lastY = mid;
        for (int i = 0; i < count; i++) {
            float x = i * step;
            float y = mid - frame.data[frame.offset + i] * mid / 128f;
            if (i > 0) canvas.drawLine(lastX, lastY, x, y, paint);
            lastX = x;
            lastY = y;
        }
    }
}
