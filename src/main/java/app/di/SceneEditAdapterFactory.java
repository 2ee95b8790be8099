/*
 * Factory that supplies SceneEditPresenter objects from a SceneEditModule by calling its
 * provideSceneEditAdapter method. create wraps the module, and each get forwards to the static
 * method, so each get builds a new presenter.
 */
package app.di;

import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditPresenter;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * 提供 SceneEditPresenter 的工厂类
 */
public final class SceneEditAdapterFactory implements Factory {
    private final SceneEditModule module;

    private SceneEditAdapterFactory(SceneEditModule sceneEditModule) {
        this.module = sceneEditModule;
    }

    public static SceneEditAdapterFactory create(SceneEditModule sceneEditModule) {
        return new SceneEditAdapterFactory(sceneEditModule);
    }

    public static SceneEditPresenter provideSceneEditAdapter(SceneEditModule sceneEditModule) {
        // checkNotNullFromProvides throws on a null presenter, so get never returns null.
        return (SceneEditPresenter) Preconditions.checkNotNullFromProvides(sceneEditModule.provideSceneEditAdapter());
    }

    @Override
    public SceneEditPresenter get() {
        return provideSceneEditAdapter(this.module);
    }
}
