/*
 * Popup for picking between the two listed styles: the first entry (value 0) becomes a true flag.
 * That flag goes straight to the create screen, or on to the camera or gallery choice, depending
 * on createDirectly.
 */
package com.welrerio.wifi;

import android.content.Context;

import app.picker.ValuePickerPopup;

import com.welrerio.wifi.Model.ListValueItem;

class ColorfulSourceChoice extends ValuePickerPopup {
    final StaticColorfulImportFragment fragment;
    final Boolean createDirectly;

    ColorfulSourceChoice(final StaticColorfulImportFragment fragment, Context context, Boolean createDirectly) {
        super(context);
        this.fragment = fragment;
        this.createDirectly = createDirectly;
    }

    @Override
    public void onItemSelected(int index, ListValueItem item) {

        // createDirectly is unboxed here; showImportChoice returns before building this popup when
        // its value is null.
        if (createDirectly == true) {
            ActivityStaticColorfulSetting.launchCreate(fragment, fragment.readDeviceType(), item.value == 0, fragment.buildSettingsBundle());
        }
        else {
            fragment.showCameraChoice(item.value == 0);
        }
    }
}
