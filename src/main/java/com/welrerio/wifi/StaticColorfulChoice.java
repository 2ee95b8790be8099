/*
 * Popup of actions for one existing StaticColorful entry.
 */
package com.welrerio.wifi;

import android.content.Context;

import app.picker.ValuePickerPopup;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.colorful.StaticColorful;

class StaticColorfulChoice extends ValuePickerPopup {
    final StaticColorfulImportFragment fragment;
    final StaticColorful colorful;

    StaticColorfulChoice(final StaticColorfulImportFragment fragment, Context context, StaticColorful colorful) {
        super(context);
        this.fragment = fragment;
        this.colorful = colorful;
    }

    @Override
    public void onItemSelected(int index, ListValueItem item) {
        // Value 1 deletes the entry by id through the fragment's view model. Any other value,
        // including the edit entry's 0, opens the edit screen with that entry.
        if (item.value == 1) {
            fragment.viewModel.removeColorful(colorful.getId());
        }
        else
        {
            ActivityStaticColorfulSetting.launchEdit(fragment, fragment.readDeviceType(), colorful, fragment.buildSettingsBundle());

        }
    }
}
