/*
 * Factory that supplies the application Context held by a ContextModule. get forwards to the
 * static provideContext, which reads the module's getContext and rejects a null result through
 * checkNotNullFromProvides.
 */
package app.di;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * 在依赖注入（DI）框架中提供 Context 的工厂类
 */
public final class ContextFactory implements Factory {
    private final ContextModule module;

    private ContextFactory(ContextModule contextModule) {
        this.module = contextModule;
    }

    public static ContextFactory create(ContextModule contextModule) {
        return new ContextFactory(contextModule);
    }

    public static Context provideContext(ContextModule contextModule) {
        // getContext has package access only, so this factory has to stay in the app.di package to
        // call it.
        return (Context) Preconditions.checkNotNullFromProvides(contextModule.getContext());
    }

    @Override
    public Context get() {
        return provideContext(this.module);
    }
}
