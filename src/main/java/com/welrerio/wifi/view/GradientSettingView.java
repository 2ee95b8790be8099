/*
 * Draws a rounded bar from a list of colour stops, copied into its own list so that later edits to
 * the caller's list do not reach it. onDraw builds a new shader on every draw. A single stop fills
 * the bar flat, while several stops feed a LinearGradient either as given or doubled, so each
 * colour holds steady up to the next stop.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a static colourful pattern as a bar: colour stops at positions 0..1, blended as a
 * gradient in gradient mode, or as hard bands (each stop up to the next) otherwise.
 */
public class GradientSettingView extends View {

    /** One colour stop. */
    public static class GradientColor {
        private final int color;
        private final float position;

        public GradientColor(int color, double position) {
            this.color = color;
            // Narrowed to float because the shader's positions array is float.
            this.position = (float) position;
        }

        public int getColor() {
            return color;
        }

        public float getPosition() {
            return position;
        }

        @Override
        public String toString() {
            return "GradientColor{color=" + Integer.toHexString(color) + ", position=" + position + "}";
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final List<GradientColor> stops = new ArrayList<>();
    private boolean gradient = true;

    public GradientSettingView(Context context) {
        this(context, null);
    }

    public GradientSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGradientColors(List<GradientColor> colors) {
        stops.clear();
        if (colors != null) {
            stops.addAll(colors);
        }
        invalidate();
    }

    public void setGradientMode(Boolean gradient) {
        // A null counts as false, which selects hard bands.
        this.gradient = gradient != null && gradient;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no stops nothing is drawn, not even an empty outline.
        if (stops.isEmpty()) {
            return;
        }
        // The corner radius is a quarter of the height.
        float radius = getHeight() / 4f;
        bar.set(0, 0, getWidth(), getHeight());
        int n = stops.size();
        if (n == 1) {
            // The shader must be cleared, or a gradient from an earlier draw would override the
            // flat colour.
            paint.setShader(null);
            paint.setColor(stops.get(0).getColor() | 0xFF000000);
        } else {
            // Band mode gives each stop a start and an end at the same colour. For example, red at
            // 0 and blue at 0.5 become colours [red, red, blue, blue] at positions [0, 0.5, 0.5,
            // 1], so the colour changes sharply at 0.5.
            int[] colors = new int[gradient ? n : n * 2];
            float[] positions = new float[colors.length];
            for (int i = 0; i < n; i++) {
                GradientColor stop = stops.get(i);
                if (gradient) {
                    colors[i] = stop.getColor() | 0xFF000000;
                    // Stops are used in list order, with no sorting.
                    positions[i] = stop.getPosition();
                } else {
                    // The last band runs to the right end of the bar.
                    float end = i + 1 < n ? stops.get(i + 1).getPosition() : 1f;
                    colors[2 * i] = colors[2 * i + 1] = stop.getColor() | 0xFF000000;
                    positions[2 * i] = stop.getPosition();
                    positions[2 * i + 1] = end;
                }
            }
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, positions, Shader.TileMode.CLAMP));
        }
        canvas.drawRoundRect(bar, radius, radius, paint);
    }
}
