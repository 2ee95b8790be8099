/*
 * Popup listing the mic effect modes; choosing an item sends its id to the fragment's
 * ColorViewModel as the new mode, which the fragment then observes.
 */
package com.welrerio.wifi;

import android.content.Context;

import app.picker.ValuePickerPopup;

import com.welrerio.wifi.Model.ListValueItem;

class ModeMenu extends ValuePickerPopup {

    final MicFragment fragment;

    ModeMenu(MicFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(int i, ListValueItem listValueItem) {
        this.fragment.colorViewModel.setMode(i);
    }
}
