/*
 * Binding class for FragmentUniteControl. Its constructor looks up a required spinner by id and
 * then throws, so it never finishes construction; unbind throws in both of its branches.
 */
package com.welrerio.wifi;

import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welrerio.blev2.R;

public class FragmentUniteControl_ViewBinding
        implements Unbinder {
    private FragmentUniteControl target;

    public FragmentUniteControl_ViewBinding(FragmentUniteControl target, View source) {
        Spinner spControlType = Utils.findRequiredViewAsType(source, R.id.sp_control_type, "field 'spControlType'", Spinner.class);
        throw null;
    }

    @Override
    public void unbind() {
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        throw null;
    }
}
