/*
 * Adds no behaviour of its own: both constructors pass straight to RadioGroup, so checking,
 * listeners and layout all come from RadioGroup.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/** A row of radio buttons shown as one segmented control; it behaves as a RadioGroup. */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
