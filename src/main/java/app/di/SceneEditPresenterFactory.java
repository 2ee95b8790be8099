/*
 * Factory that supplies LightStateAdapter objects from a SceneEditModule through its
 * provideSceneEditPresenter method. get forwards to the static method, so each get returns a new
 * adapter that starts with an empty list.
 */
package app.di;

import app.adapter.LightStateAdapter;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * 提供 LightStateAdapter 的工厂类
 */
public final class SceneEditPresenterFactory implements Factory {
    private final SceneEditModule module;

    private SceneEditPresenterFactory(SceneEditModule sceneEditModule) {
        this.module = sceneEditModule;
    }

    public static SceneEditPresenterFactory create(SceneEditModule sceneEditModule) {
        return new SceneEditPresenterFactory(sceneEditModule);
    }

    public static LightStateAdapter provideSceneEditPresenter(SceneEditModule sceneEditModule) {
        // checkNotNullFromProvides throws if the module returns null, before the cast is used.
        return (LightStateAdapter) Preconditions.checkNotNullFromProvides(sceneEditModule.provideSceneEditPresenter());
    }

    @Override
    public LightStateAdapter get() {
        return provideSceneEditPresenter(this.module);
    }
}
