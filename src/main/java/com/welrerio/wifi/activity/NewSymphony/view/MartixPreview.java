/*
 * Draws a grid of colors as a pixel-art preview, optionally with a green rectangle marking a block
 * of cells. onDraw paints each cell as a 5x5 square on an offscreen bitmap sized from the counts
 * given to setPixelData, then scales that bitmap to fit the view while keeping its aspect ratio
 * and centres it. onMeasure makes both dimensions follow the height spec.
 */
package com.welrerio.wifi.activity.NewSymphony.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MartixPreview extends View {
    private float markerWidthScale;
    private float markerHeightScale;
    private int[][] pixels;
    private int wCount;
    private int hCount;
    private int markerX;
    private int markerY;
    public boolean showMarker;

    public MartixPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MartixPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Bitmap scaleBitmap(Bitmap bgimage, int newWidth,
                               int newHeight) {
        int width = bgimage.getWidth();
        int height = bgimage.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height,
                matrix, true);
        return bitmap;
    }

    /**
     * pixels is indexed [y][x]: it needs at least columns rows, each with at least rows entries,
     * since onDraw loops x below the first count and y below the second.
     */
    public void setPixelData(int[][] pixels, int rows, int columns) {
        this.pixels = pixels;
        this.wCount = rows;
        this.hCount = columns;
    }

    /**
     * w and h are stored minus one and onDraw adds one back, so the marker spans w by h cells.
     */
    public void setMarker(int x, int y, float w, float h) {
        this.markerX = x;
        this.markerY = y;
        markerWidthScale = w - 1;
        markerHeightScale = h - 1;
    }

    public int[][] getPixel() {
        return pixels;
    }

    public int gethCount() {
        return hCount;
    }

    public int getwCount() {
        return wCount;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Canvas canvas1 = new Canvas();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int size = 5;
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        int pixelW = 0, pixelH = 0;
        // With either count zero, no grid is drawn and nothing reaches the view canvas.
        if (wCount != 0 && hCount != 0) {
            pixelW = wCount * size;
            pixelH = hCount * size;
            bitmap = Bitmap.createBitmap(pixelW, pixelH, Bitmap.Config.ARGB_8888);
            canvas1.setBitmap(bitmap);
            canvas1.drawColor(Color.BLACK);
            for (int x = 0; x < wCount; x++) {

                for (int y = 0; y < hCount; y++) {
                    paint.setColor(pixels[y][x]);
                    canvas1.drawRect(x * size, y * size, (x + 1) * size, (y + 1) * size, paint);
                }
            }
        }
        paint.setColor(Color.GREEN);
        if (showMarker) {
            // Example: setMarker(2, 3, 4, 2) gives w = 20 and h = 10, an outline from (10, 15) to
            // (30, 25) on the 5-px grid.
            float w = size * (markerWidthScale + 1);
            float h = size * (markerHeightScale + 1);
            canvas1.drawLine(markerX * size, markerY * size, markerX * size, markerY * size + h, paint);
            canvas1.drawLine(markerX * size + w, markerY * size, markerX * size + w, markerY * size + h, paint);
            canvas1.drawLine(markerX * size, markerY * size, markerX * size + w, markerY * size, paint);
            canvas1.drawLine(markerX * size, markerY * size + h, markerX * size + w, markerY * size + h, paint);
        }
        if (pixelW != 0 && pixelH != 0) {
            int viewW = getMeasuredWidth();
            int viewH = getMeasuredHeight();
            // Fits the longer side, e.g. a 100x50 grid in a 300x300 view gives viewH = 150 and a
            // top offset of (300 - 150) / 2 = 75.
            if (pixelH >= pixelW) {
                viewW = viewH * pixelW / pixelH;
                int moveDistance = (getMeasuredWidth() - viewW) / 2;
                canvas.drawBitmap(scaleBitmap(bitmap, viewW, viewH), moveDistance, 0, paint);
            } else {
                viewH = viewW * pixelH / pixelW;
                int moveDistance = (getMeasuredHeight() - viewH) / 2;
                canvas.drawBitmap(scaleBitmap(bitmap, viewW, viewH), 0, moveDistance, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing heightMeasureSpec twice makes the width measure the same way as the height.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
