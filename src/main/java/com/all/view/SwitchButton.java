/*
 * Adds no behaviour of its own. The three constructors match SwitchCompat's, so the switch can be
 * built from code or inflated from XML, with or without a default style attribute.
 */
package com.all.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The on/off switch of the timer rows and the switch popup: a checkable button whose callers
 * use setChecked, isChecked and setOnCheckedChangeListener.
 */
public class SwitchButton extends SwitchCompat {
    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
