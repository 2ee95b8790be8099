/*
 * Models one cloud scene action and converts it into a local SceneAction attached to the given
 * parent scene.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.Date;

import app.model2.SceneAction;

/**
 * One action of a cloud scene; the counterpart of SceneAction.toSceneDetailItem.
 */
public class SOSceneDetailItem {
    public String uniId;
    public String targetUniId;
    public int deviceType;
    public int targetType;
    public int modeType;
    public int value1;
    public int value2;
    public int value3;
    public int value4;
    public String value5;
    public Date recDate;
    public Date lastUpdateDate;

    /**
     * Copies every field across and takes masterUniId from the argument, because the cloud item
     * carries no parent id of its own.
     */
    public SceneAction toSceneDetailItem(String masterUniId) {
        SceneAction action = new SceneAction();
        action.uniId = uniId;
        action.masterUniId = masterUniId;
        action.targetUniId = targetUniId;
        action.deviceType = deviceType;
        action.targetType = targetType;
        action.modeType = modeType;
        action.value1 = value1;
        action.value2 = value2;
        action.value3 = value3;
        action.value4 = value4;
        action.value5 = value5;
        // Null dates are skipped rather than copied, so the SceneAction keeps whatever value it
        // already had for them instead of being cleared.
        if (recDate != null) {
            action.recDate = recDate;
        }
        if (lastUpdateDate != null) {
            action.lastUpdateDate = lastUpdateDate;
        }
        return action;
    }
}
