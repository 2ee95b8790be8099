/*
 * Shows a popup of actions for one saved mode. Item value 0 fills the {ModeName} placeholder in
 * the confirmation text and shows a dialog whose listener does the delete. Item value 1 opens the
 * editor for this mode, and other values do nothing.
 */
package com.welrerio.wifi;

import android.content.Context;

import java.util.regex.Matcher;

import app.model2.DeviceGroup;
import app.picker.ValuePickerPopup;

import com.welrerio.wifi.Model.ListValueItem;

class ModeActionMenu extends ValuePickerPopup {
    final SymphonyModeFragment fragment;
    final DeviceGroup group;

    ModeActionMenu(SymphonyModeFragment fragment, Context context, DeviceGroup group) {
        super(context);
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onItemSelected(int index, ListValueItem item) {
        int value = item.value;
        if (value == 0) {
            String format = fragment.getString(StringIds.deleteModeConfirm);
            // quoteReplacement stops a $ or \ in the mode name from being read as a group
            // reference by replaceAll.
            String msg = format.replaceAll("[{]" + "ModeName" + "[}]", Matcher.quoteReplacement(group.getName()));
            fragment.getTabActivity().showConfirmDialog("", msg, new ModeActionMenu$DeleteConfirmListener(this));
            return;
        }
        if (value == 1) {
            SymphonyModeFragment.openEditor(fragment, group);
        }
    }
}
