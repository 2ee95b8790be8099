package app.di;

import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditPresenter;

import vg.b_2;
import vg.c_2;

/**
 * 提供 SceneEditPresenter 的工厂类
 */
public final class SceneEditAdapterFactory implements c_2 {
    private final SceneEditModule module;

    private SceneEditAdapterFactory(SceneEditModule sceneEditModule) {
        this.module = sceneEditModule;
    }

    public static SceneEditAdapterFactory create(SceneEditModule sceneEditModule) {
        return new SceneEditAdapterFactory(sceneEditModule);
    }

    /**
     * This factory yields the SceneEditPresenter; each get() builds a new presenter for the
     * module's scene item.
     */
    public static SceneEditPresenter provideSceneEditAdapter(SceneEditModule sceneEditModule) {
        return (SceneEditPresenter) b_2.c(sceneEditModule.provideSceneEditAdapter());
    }

    @Override
    public SceneEditPresenter get() {
        return provideSceneEditAdapter(this.module);
    }
}
