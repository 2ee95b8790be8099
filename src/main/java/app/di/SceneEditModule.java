/*
 * Holds a scene item and its SceneEditActivity and builds two objects from them.
 * provideSceneEditPresenter returns a LightStateAdapter and is used by SceneEditPresenterFactory.
 * provideSceneEditAdapter returns a SceneEditPresenter and is used by SceneEditAdapterFactory.
 */
package app.di;

import app.adapter.LightStateAdapter;

import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditPresenter;

import java.util.ArrayList;

/**
 * 场景编辑模块，提供场景编辑相关的依赖
 */
public class SceneEditModule {
    private final SceneEditActivity activity;
    private final SceneItem sceneItem;

    public SceneEditModule(SceneItem sceneItem2, SceneEditActivity sceneEditActivity) {
        this.sceneItem = sceneItem2;
        this.activity = sceneEditActivity;
    }

    // 提供以空列表创建的 LightStateAdapter
    public LightStateAdapter provideSceneEditPresenter() {
        // The adapter gets the activity and a new empty list, but not the scene item.
        return new LightStateAdapter(this.activity, new ArrayList());
    }

    public SceneEditPresenter provideSceneEditAdapter() {
        // Each call creates a new presenter for the stored activity and scene item.
        return new SceneEditPresenter(this.activity, this.sceneItem);
    }
}
