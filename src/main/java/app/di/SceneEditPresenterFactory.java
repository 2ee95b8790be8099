package app.di;

import app.adapter.LightStateAdapter;

import vg.b_2;
import vg.c_2;

/**
 * 提供 LightStateAdapter 的工厂类
 */
public final class SceneEditPresenterFactory implements c_2 {
    private final SceneEditModule module;

    private SceneEditPresenterFactory(SceneEditModule sceneEditModule) {
        this.module = sceneEditModule;
    }

    public static SceneEditPresenterFactory create(SceneEditModule sceneEditModule) {
        return new SceneEditPresenterFactory(sceneEditModule);
    }

    /**
     * This factory yields the LightStateAdapter; each get() produces a new adapter with an empty
     * list.
     */
    public static LightStateAdapter provideSceneEditPresenter(SceneEditModule sceneEditModule) {
        return (LightStateAdapter) b_2.c(sceneEditModule.provideSceneEditPresenter());
    }

    @Override
    public LightStateAdapter get() {
        return provideSceneEditPresenter(this.module);
    }
}
