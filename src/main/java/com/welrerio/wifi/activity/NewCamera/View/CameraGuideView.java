/*
 * Builds its two children in code instead of from a layout: a centred text that spans the full
 * width, and a close icon pinned top-right. Callers set the text and the close action through the
 * two setters.
 */
package com.welrerio.wifi.activity.NewCamera.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A dimmed overlay over the camera screen with a hint text and a close button in its top right
 * corner.
 */
public class CameraGuideView extends FrameLayout {
    private final TextView textView;
    private final ImageView closeView;

    public CameraGuideView(Context context) {
        this(context, null);
    }

    public CameraGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An ARGB colour with partial alpha, so the screen behind still shows through the overlay.
        setBackgroundColor(0x99000000);
        // Converts 16 dp to pixels; at a density of 2 this gives 32 px around the text.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // The close icon gets half the text padding; at a density of 2 that is 16 px on each side.
        closeView.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
        addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setCloseListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }
}
