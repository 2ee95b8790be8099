/*
 * Factory that hands out the Repository stored in a ContextModule. get forwards to the static
 * provideRepository, so every call returns that module's single stored Repository rather than a
 * new one.
 */
package app.di;

import data.Repository;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * RepositoryFactory 类是一个工厂类，负责提供 Repository 对象实例
 */
public final class RepositoryFactory implements Factory {
    private final ContextModule module;

    private RepositoryFactory(ContextModule contextModule) {
        this.module = contextModule;
    }

    public static RepositoryFactory create(ContextModule contextModule) {
        return new RepositoryFactory(contextModule);
    }

    public static Repository provideRepository(ContextModule contextModule) {
        // checkNotNullFromProvides throws when the module was built with a null Repository.
        return (Repository) Preconditions.checkNotNullFromProvides(contextModule.getRepository());
    }

    @Override
    public Repository get() {
        return provideRepository(this.module);
    }
}
