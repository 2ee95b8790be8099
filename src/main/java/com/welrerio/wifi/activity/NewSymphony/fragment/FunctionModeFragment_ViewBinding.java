/*
 * Fills `FunctionModeFragment`'s two seek bars, circle menu and root layout from the inflated
 * view; no click listeners are wired, so `unbind` only clears the fields, and a second call
 * throws.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.view.View;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;
import com.welrerio.wifi.activity.NewSymphony.view.CircleMenu;

public class FunctionModeFragment_ViewBinding implements Unbinder {
    private FunctionModeFragment functionModeFragment;

    public FunctionModeFragment_ViewBinding(FunctionModeFragment target, View view) {
        this.functionModeFragment = target;
        // Each lookup throws if the id is missing or the view has another type; the quoted text
        // names the field in that error.
        target.sb_light = Utils.findRequiredViewAsType(view, R.id.sb_light, "field 'sb_light'", SeekBar.class);
        target.sb_speed = Utils.findRequiredViewAsType(view, R.id.sb_speed, "field 'sb_speed'", SeekBar.class);
        target.cm = Utils.findRequiredViewAsType(view, R.id.cm, "field 'cm'", CircleMenu.class);
        target.root = Utils.findRequiredViewAsType(view, R.id.root, "field 'root'", ConstraintLayout.class);
    }

    @Override
    public void unbind() {
        FunctionModeFragment target = this.functionModeFragment;
        if (target != null) {
            // Cleared first, so a repeat call finds null and reaches the exception below.
            this.functionModeFragment = null;
            target.sb_light = null;
            target.sb_speed = null;
            target.cm = null;
            target.root = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
