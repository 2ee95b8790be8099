/*
 * Models a cloud scene together with its actions and converts the scene header into a local
 * SceneItem.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.welrerio.wifi.Data.model.SceneItem;

/**
 * A scene as the cloud keeps it, with its actions; the counterpart of SceneItem.toSOSceneItem.
 */
public class SOSceneItem {
    public String sceneUniId;
    public String sceneName;
    public String fileMd5;
    public String fileFormat;
    public String sceneImgUrl;
    public String userUniId;
    public Date createDate;
    public List<SOSceneDetailItem> sceneItems = new ArrayList<>();

    /**
     * sceneImgUrl and the sceneItems actions are not carried over; each action needs its own
     * conversion.
     */
    public SceneItem toSceneItem() {
        SceneItem item = new SceneItem();
        item.setSceneUniId(sceneUniId);
        item.setSceneName(sceneName);
        item.setFileMd5(fileMd5);
        item.setFileFormat(fileFormat);
        item.setUserUniId(userUniId);
        // A missing createDate is replaced by the current time, so the local item always has a
        // date.
        item.setCreateDate(createDate == null ? new Date() : createDate);
        return item;
    }
}
