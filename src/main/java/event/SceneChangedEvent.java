/*
 * Carries the edited SceneItem in a public field that the constructor sets.
 */
package event;

import com.welrerio.wifi.Data.model.SceneItem;

/**
 * Posted on the EventBus when a scene was edited, so its home-screen widgets are refreshed.
 */
public class SceneChangedEvent {
    public SceneItem sceneItem;

    public SceneChangedEvent(SceneItem sceneItem) {
        this.sceneItem = sceneItem;
    }
}
