/*
 * Holds one list of groups and one list of scenes, both starting empty, and tells whether either
 * has content.
 */
package com.welrerio.wifi.WebService.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * Body and reply of batchGroupScene: the groups and scenes made before signing in go up, the
 * account's full set comes back.
 */
public class SynchronizeGroupScene {
    public List<SOGroupInfo> userGroupDTOS = new ArrayList<>();
    public List<SOSceneItem> sceneDTOS = new ArrayList<>();

    /**
     * Returns true when either list has at least one entry; when both are empty there is nothing
     * to send.
     */
    public boolean needUpdate() {
        return !userGroupDTOS.isEmpty() || !sceneDTOS.isEmpty();
    }
}
