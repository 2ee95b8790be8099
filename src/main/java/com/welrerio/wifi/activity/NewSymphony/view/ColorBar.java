/*
 * Shows a color bar: setPixels stretches an incoming color array across the view width and repeats
 * that row down every line of a bitmap sized in onSizeChanged, then schedules an invalidate so
 * onDraw paints it. Before a size is known, setPixels returns early, and onDraw fills black while
 * there is no bitmap.
 */
package com.welrerio.wifi.activity.NewSymphony.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ColorBar extends View {

    private Bitmap bitmap;
    private int[] buffer;

    private int width = 0, height = 0;

    private float scale = 0f;
    private ColorBarRedrawTask redrawTask = new ColorBarRedrawTask();
    int[] pixelRow;

    public ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void stop() {
        removeCallbacks(redrawTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(bitmap != null){
            canvas.drawBitmap(bitmap, 0, 0, null);
        }else{
            canvas.drawColor(0xFF000000);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getWidth();
        height = getHeight();
        buffer = new int[width * height];
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixelRow = new int[width];
    }

    public void setPixels(int[] rgbs) {
        if(width == 0 || height == 0)
            return;
        // The scale comes from the first array only; later arrays of another length reuse it, and
        // the clamp below keeps their indices in range.
        if (scale == 0f) {
            scale = (float) width / rgbs.length;
        }
        long t = System.currentTimeMillis();
        // Nearest-sample stretch, e.g. width 600 and 300 colors give scale 2, so x = 5 takes
        // rgbs[2].
        for (int x = 0; x < pixelRow.length - 1; x++) {
            int index = (int) (x / scale);
            if (index > rgbs.length - 1) {
                index = rgbs.length - 1;
            }
            pixelRow[x] = rgbs[index];
        }
        // i % width repeats the same row on every line of the buffer.
        for (int i = 0; i < buffer.length - 1; i++) {
            buffer[i] = pixelRow[i % pixelRow.length];
        }
        bitmap.setPixels(buffer, 0, width, 0, 0, width, height);
        long consume = System.currentTimeMillis() - t;
        // Aims for a 12 ms redraw; if the copy took longer, the delay is negative and the handler
        // runs the redraw immediately.
        postDelayed(redrawTask, 12 - consume);
    }

    private class ColorBarRedrawTask implements Runnable {

        @Override
        public void run() {
            invalidate();
        }
    }

}
