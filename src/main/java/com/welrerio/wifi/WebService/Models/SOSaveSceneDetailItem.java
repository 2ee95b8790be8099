/*
 * Both lists start null, so callers must assign them. The scene they belong to is chosen by
 * sceneUniId.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.List;

/**
 * Body of saveSceneItems: the scene's actions to store and the uniIds of actions to delete.
 */
public class SOSaveSceneDetailItem {
    public String sceneUniId;
    public List<SOSceneDetailItem> sceneItems;
    public List<String> deleteSceneItems;
}
