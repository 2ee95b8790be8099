/*
 * Carries the list of LocalGroup values passed at construction, stored as given and returned by
 * the getter.
 */
package com.welrerio.wifi.flutter.event;

import java.util.List;

import app.model2.LocalGroup;

public class GroupUpdateEvent {
    public GroupUpdateEvent(List<LocalGroup> updateGroups) {
        this.updateGroups = updateGroups;
    }

    public List<LocalGroup> getUpdateGroups() {
        return updateGroups;
    }

    private List<LocalGroup> updateGroups;
}
