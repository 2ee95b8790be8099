/*
 * Sets its own text to the feedback title and starts as GONE, so it takes no space until a caller
 * shows it. Because setText runs after super, any text from layout attributes is replaced.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.welrerio.wifi.R;

/**
 * The feedback button over the add-device screen. It starts hidden; the screen shows it when
 * feedback can be sent.
 */
public class FloatButton extends AppCompatButton {

    public FloatButton(Context context) {
        this(context, null);
    }

    public FloatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.feedback_title);
        setVisibility(GONE);
    }
}
