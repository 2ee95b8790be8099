/*
 * Runs after the delete confirmation: on a yes answer it deletes the stored mode by its unique id,
 * removes it from the fragment's mode list, then refreshes that list's adapter.
 */
package com.welrerio.wifi;

import app.dao.SymphonyUtils;

class ModeActionMenu$DeleteConfirmListener implements ActivityBase.BooleanCallback {
    final ModeActionMenu menu;

    ModeActionMenu$DeleteConfirmListener(ModeActionMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onResult(boolean confirmed) {
        if (confirmed) {
            SymphonyUtils.deleteSymphonyItem(menu.fragment.activity, menu.group.getUniId());
            SymphonyModeFragment.getModes(menu.fragment).remove(menu.group);
            SymphonyModeFragment.getModeAdapter(menu.fragment).notifyDataSetChanged();
        }
    }
}
