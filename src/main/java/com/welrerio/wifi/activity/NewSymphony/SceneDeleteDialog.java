/*
 * Popup shown on a long press of a custom scene in ScenesEditActivity. Choosing the entry with
 * value 0 deletes that scene from the DAO, makes the activity rebuild its grid and records the
 * change.
 */
package com.welrerio.wifi.activity.NewSymphony;

import android.app.Activity;
import android.content.Context;

import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Model.ListValueItem;

import app.dao.SceneItemInfoDao;
import app.picker.ValuePickerPopup;

class SceneDeleteDialog extends ValuePickerPopup {
    final ScenesEditActivity activity;
    final SceneItem sceneItem;

    SceneDeleteDialog(ScenesEditActivity scenesEditActivity, Context context, SceneItem sceneItem) {
        super(context);
        this.activity = scenesEditActivity;
        this.sceneItem = sceneItem;
    }

    @Override
    public void onItemSelected(int i, ListValueItem listValueItem) {
        // Value 0 is the only entry the activity adds, and it is labelled delete.
        if (listValueItem.value == 0) {
            SceneItemInfoDao.getInstance().deleteById(sceneItem.getSceneUniId());
            activity.loadScenes();
            activity.changed = true;
            activity.setResult(Activity.RESULT_OK);
        }
    }
}
