/*
 * Draws a dial: a route image, a round window that scrolls and rotates a supplied bitmap, and a
 * ring indicator that follows touches around the center. FrameTask on the "Bitmap Thread" renders
 * masked frames into frameQueue. CircleRedrawTask invalidates the view every 12 ms, so each onDraw
 * takes one frame, paints it, and passes its middle pixel row to the listener through the "Pixels
 * Thread". The touch angle is shared by onTouch, the render thread and onDraw. Layout
 * (onSizeChanged) must come before setBitmap, and frames only appear after setBitmap and start;
 * release ends both threads.
 */
package com.welrerio.wifi.activity.NewSymphony.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welrerio.wifi.ResourceIds;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CircleRouteView extends View implements View.OnTouchListener {
    /**
     * bitmapThread runs FrameTask so rendering stays off the UI thread; pixelsThread only delivers
     * PixelsUpdater callbacks.
     */
    private HandlerThread bitmapThread;
    private HandlerThread pixelsThread;
    private Handler bitmapHandler;
    private Handler pixelsHandler;

    /**
     * Volatile because start/stop write it on the UI thread while FrameTask reads it on the bitmap
     * thread.
     */
    private volatile boolean running;

    private Bitmap sourceBitmap;

    private Paint basePaint;
    private Paint ringPaint, linePaint, textPaint;

    /**
     * Half of the border computed in loadRouteBitmap; used as the indicator's radius and as the
     * inset that shrinks the route image.
     */
    private int ringRadius;
    private int radius;
    private int frameLeft, frameTop, frameW, frameH;
    private int routeLeft, routeTop;

    private int centerX, centerY;
    /**
     * Degrees set by onTouch; frames are rotated by this value and the indicator by this value
     * minus 90.
     */
    private int angle;

    private int number = 1;
    private float indicatorX;
    private int numberY;

    /**
     * Frame copies handed from the bitmap thread to onDraw, which recycles each one after drawing
     * it; FrameTask stops adding while four or more are queued.
     */
    private ConcurrentLinkedQueue frameQueue;
    private AtomicBoolean showingNumber;

    private CircleRedrawTask redrawTask;
    private FrameTask frameTask;

    private Bitmap routeBitmap;
    private Bitmap frameBitmap;
    private Canvas frameCanvas;
    private Paint maskPaint;
    private Paint bitmapPaint;
    private PixelsUpdater pixelsUpdater = new PixelsUpdater();
    private BitmapChangeListener bitmapChangeListener;
    private PorterDuffXfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    /**
     * One frameW-wide row refilled on every draw; the listener receives this same array, not a
     * copy.
     */
    private int[] pixelRow;

    public CircleRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(this);
        initState();
    }

    public CircleRouteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnTouchListener(this);
        initState();
    }

    /**
     * Returns the largest size with the bitmap's aspect ratio that fits in dest, e.g. 400x200 into
     * 300x300: 400/300 > 200/300, so h = 200*300/400 = 150 and w = 300.
     */
    private int[] fitSize(Bitmap bitmap, int destW, int destH) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int w, h;
        if ((1f * width / destW) <= (1f * height / destH)) {
            w = width * destH / height;
            h = destH;
        } else {
            h = height * destW / width;
            w = destW;
        }
        return new int[]{w, h};
    }

    private void renderFrame(float offsetPercent) {
        if (frameBitmap == null || frameBitmap.getWidth() != frameW || frameBitmap.getHeight() != frameH) {
            frameBitmap = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888);
            frameCanvas = null;
        }
        if (frameCanvas == null) {
            frameCanvas = new Canvas(frameBitmap);
        }
        // Clearing to transparent matters because SRC_IN keeps source pixels only where the
        // destination already has alpha, which after this is just the new circle.
        frameCanvas.drawColor(0x000000, PorterDuff.Mode.CLEAR);
        if (maskPaint == null) {
            maskPaint = new Paint();
            bitmapPaint = new Paint();
            maskPaint.setAntiAlias(true);
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setXfermode(srcInXfermode);
        }
        // The opaque circle is the mask; the SRC_IN bitmap draws below keep only the part inside
        // it, giving a round window.
        frameCanvas.drawCircle(radius, radius, radius, maskPaint);
        // Scroll offset upward, e.g. frameW 400 at 0.5 gives -200, so the copies land at y = -200
        // and y = 200.
        int offset = (int) (-frameW * offsetPercent);
        frameCanvas.save();
        frameCanvas.rotate(angle, radius, radius);
        frameCanvas.drawBitmap(sourceBitmap, 0, offset, bitmapPaint);
        // A second copy one frame height lower fills the gap the first leaves, so the scroll wraps
        // without a blank band.
        frameCanvas.drawBitmap(sourceBitmap, 0, offset + frameW, bitmapPaint);
        frameCanvas.restore();
        // The queued copy is independent of frameBitmap, which the next call redraws.
        Bitmap bitmap = frameBitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (bitmap != null) {
            frameQueue.offer(bitmap);
        }
        // Only an angle change triggers the listener, and it gets its own copy.
        if (lastAngle != angle && bitmapChangeListener != null) {
            bitmapChangeListener.onBitmapUpdated(frameBitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
        lastAngle = angle;
    }

    private void initState() {
        bitmapThread = new HandlerThread("Bitmap Thread");
        bitmapThread.start();
        bitmapHandler = new Handler(bitmapThread.getLooper());
        pixelsThread = new HandlerThread("Pixels Thread");
        pixelsThread.start();
        pixelsHandler = new Handler(pixelsThread.getLooper());
        showingNumber = new AtomicBoolean(false);
        running = false;
        sourceBitmap = null;

        basePaint = new Paint();
        ringPaint = new Paint();
        linePaint = new Paint();
        textPaint = new Paint();

        redrawTask = new CircleRedrawTask();
        frameTask = new FrameTask();

        frameQueue = new ConcurrentLinkedQueue<Bitmap>();
    }

    private void loadRouteBitmap() {
        Bitmap b = BitmapFactory.decodeResource(getResources(), ResourceIds.circleRouteImage);
        int w = b.getWidth();
        int h = b.getHeight();
        int[] si = fitSize(b, getWidth(), getHeight());
        w = si[0];
        h = si[1];
        // Border is 5.5% of the fitted height, e.g. h 400 gives border 22 and ringRadius 11, so
        // the route image is scaled to 378 px high, leaving room for the ring.
        int border = 11 * h / 200;
        ringRadius = border / 2;
        Matrix matrix = new Matrix();
        float sx = (float) (w - ringRadius * 2) / b.getWidth();
        float sy = (float) (h - ringRadius * 2) / b.getHeight();
        matrix.postScale(sx, sy);
        routeBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        ringPaint.setColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setAntiAlias(true);
        linePaint.setAntiAlias(true);
        linePaint.setColor(0xFFFF0000);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFFA3EFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Stops rendering, drops pending tasks and quits both threads; start and stop use the handlers
     * nulled here, so they cannot run afterwards.
     */
    public void release() {
        stop();
        if (bitmapHandler != null) {
            bitmapHandler.removeCallbacks(frameTask);
            bitmapHandler = null;
        }
        removeCallbacks(redrawTask);
        if (bitmapThread != null) {
            bitmapThread.quit();
            bitmapThread = null;
        }
        if (pixelsHandler != null) {
            pixelsHandler.removeCallbacksAndMessages(null);
            pixelsHandler = null;
        }
        if (pixelsThread != null) {
            pixelsThread.quit();
            pixelsThread = null;
        }
    }

    public int getBitmapW() {
        return frameW;
    }

    public void hideNumber() {
        showingNumber.set(false);
    }


    /**
     * The first redraw is delayed 30 ms so FrameTask can queue frames first; CircleRedrawTask then
     * keeps rescheduling itself.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        bitmapHandler.post(frameTask);
        postDelayed(redrawTask, 30);
    }

    public void stop() {
        running = false;
        bitmapHandler.removeCallbacks(frameTask);
        removeCallbacks(redrawTask);
        pixelsHandler.removeCallbacks(pixelsUpdater);
        // Clearing drops queued frames without recycling them.
        frameQueue.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(routeBitmap, routeLeft, routeTop, basePaint);
        // While a number is shown, no frame is polled, so the queue fills to its cap and FrameTask
        // keeps polling without rendering.
        if (showingNumber.get()) {
            canvas.drawText("" + number, centerX, numberY, textPaint);
        } else {
            Bitmap bitmap = (Bitmap) frameQueue.poll();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, frameLeft, frameTop, basePaint);
                // Red line across the frame's vertical middle, the row sampled below.
                canvas.drawLine(centerX - frameW / 2, centerY, centerX + frameW / 2 - 2, centerY, linePaint);
            }
            // The indicator starts at the route's right edge at mid-height, so rotating by angle -
            // 90 moves it round the center to the touch direction.
            canvas.rotate(angle - 90, centerX, centerY);
            canvas.drawCircle(indicatorX, getHeight() / 2f, ringRadius, ringPaint);
            if (bitmap != null) {
                // The row is sampled before recycle, since recycled pixels can no longer be read.
                bitmap.getPixels(pixelRow, 0, bitmap.getWidth(), 0, bitmap.getHeight() / 2, bitmap.getWidth(), 1);
                pixelsHandler.post(pixelsUpdater);
                bitmap.recycle();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadRouteBitmap();
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        routeLeft = centerX - routeBitmap.getWidth() / 2;
        routeTop = centerY - routeBitmap.getHeight() / 2;
        // The frame is a square 13/16 of the route width, so the window fits inside the route
        // ring.
        frameW = frameH = (int) (routeBitmap.getWidth() * 13f / 16);
        radius = frameW / 2;
        basePaint.setAntiAlias(true);
        frameLeft = centerX - frameW / 2;
        frameTop = centerY - frameH / 2;
        indicatorX = routeLeft + routeBitmap.getWidth() - ringRadius / 2.5f;
        pixelRow = new int[frameW];
        frameQueue.clear();
        textPaint.setTextSize(frameH * 0.2f);
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // Baseline that centres the digits vertically on centerY using the font's top and bottom
        // extents.
        numberY = centerY + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false while stopped leaves the angle unchanged.
        if(!running) return false;
        float touchX = event.getX();
        float touchY = event.getY();
        float dx = touchX - centerX;
        // y is negated so that up is positive, as in standard math axes.
        float dy = (touchY - centerY) * -1;
        float deg = 0f;
        if (dx > 0) {
            if (dy > 0) {
                deg = -360;
            } else if (dy < 0) {
                deg = 0;
            } else {
                deg = 0;
            }
        } else if (dx < 0) {
            if (dy > 0) {
                deg = 180;
            } else if (dy < 0) {
                deg = -180;
            } else {
                deg = 0;
            }
        }
        // Example: a touch 45° up-right gives atan 45 and deg -360, so angle = 405; onDraw rotates
        // by 315, which puts the indicator 45° counter-clockwise from the right edge, on the
        // touch. A touch down-right at 45° gives 135, rotation 45 clockwise.
        this.angle = (int) (Math.abs(Math.toDegrees(Math.atan(Math.abs(dy / dx))) + deg) + 90.0);
        return true;
    }

    private class CircleRedrawTask implements Runnable {

        @Override
        public void run() {
            invalidate();
            // Reposts itself every 12 ms on the UI thread until stop or release removes it.
            postDelayed(this, 12);
        }
    }

    private class FrameTask implements Runnable {
        int frameIndex = 0;

        @Override
        public void run() {
            if (frameQueue.size() < 4 && sourceBitmap != null) {
                frameIndex++;
                // frameIndex cycles 1..159, and times 0.00625 (1/160) gives a scroll fraction from
                // 0.00625 to 0.99375.
                if (frameIndex > 159) {
                    frameIndex -= 159;
                }
                renderFrame(frameIndex * 0.00625f);
            }
            // Reposts itself with no delay until stop() clears running or release() clears
            // bitmapHandler.
            if (bitmapHandler != null && running) {
                bitmapHandler.post(this);
            }
        }
    }

    /**
     * Angle at the last render; renderFrame compares against it to decide whether to notify the
     * listener.
     */
    private float lastAngle = 0;

    /**
     * Stretches the input to exactly frameW x frameH, ignoring aspect ratio, so it needs
     * onSizeChanged to have run first. The listener receives sourceBitmap itself.
     */
    public void setBitmap(Bitmap bitmap) {
        hideNumber();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float scaleW = 1f * frameW / bw;
        float scaleH = 1f * frameH / bh;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);
        sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);
        if(bitmapChangeListener != null){
            bitmapChangeListener.onBitmapUpdated(sourceBitmap);
        }
    }

    public void setOnBitmapChangeListener(BitmapChangeListener bitmapChangeListener) {
        this.bitmapChangeListener = bitmapChangeListener;
    }

    public interface BitmapChangeListener {
        void onBitmapUpdated(Bitmap bitmap);

        void onPixelsUpdated(int[] pixels);
    }

    /**
     * Makes onDraw show the number instead of frames until hideNumber or setBitmap clears the
     * flag.
     */
    public void setShowNumber(int tag) {
        showingNumber.set(true);
        this.number = tag;
    }

    /**
     * Runs on the pixels thread and passes the shared pixelRow to the listener.
     */
    private class PixelsUpdater implements Runnable {

        @Override
        public void run() {
            if(bitmapChangeListener != null){
                bitmapChangeListener.onPixelsUpdated(pixelRow);
            }
        }
    }

}
