/*
 * Clips its drawing to a rounded rectangle whose corner radius is half the shorter side, so square
 * views show a circle.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An image view whose picture is clipped to a circle (a pill on non-square views). */
public class RoundedImageView extends AppCompatImageView {
    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // The path is rebuilt on every draw, so it follows any size change.
        clip.reset();
        clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        // save and restore confine the clip to the picture drawn by super.onDraw; the background
        // is drawn before onDraw and stays unclipped.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
