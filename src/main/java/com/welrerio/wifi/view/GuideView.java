/*
 * Builds its whole layout in code: a dark background, a centred column holding a message and an
 * add button, and a close icon pinned top-end. Being clickable, the frame consumes every touch its
 * children do not, so nothing behind it reacts. Callers supply the text and attach listeners to
 * both buttons; the view never hides or removes itself.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.wifi.R;

/**
 * First-run guide laid over the home screen: a dimmed cover with a hint text, an add-device button
 * and a close button in the top corner. It consumes touches so the screen below is not reached.
 */
public class GuideView extends FrameLayout {
    private final TextView textView;
    private final Button addButton;
    private final ImageView closeButton;

    /**
     * There is no single-argument constructor, so code that creates this directly must pass attrs,
     * which may be null.
     */
    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xB3000000);
        // A clickable view consumes taps on its empty areas; without this they would fall through
        // to the screen underneath.
        setClickable(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        // A plain setTextSize value is in sp.
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        addButton = new Button(context);
        addButton.setText(R.string.addDeviceTitle);
        content.addView(textView);
        content.addView(addButton);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        closeButton = new ImageView(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Added after the content, so it draws on top wherever the two overlap.
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * The click only runs the caller's listener; dismissing the guide is up to that listener.
     */
    public void setCloseListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setAddButtonListener(View.OnClickListener listener) {
        addButton.setOnClickListener(listener);
    }
}
