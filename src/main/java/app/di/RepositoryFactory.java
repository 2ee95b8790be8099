package app.di;

import data.Repository;

import vg.b_2;
import vg.c_2;

/**
 * RepositoryFactory 类是一个工厂类，负责提供 Repository 对象实例
 */
public final class RepositoryFactory implements c_2 {
    private final ContextModule module;

    private RepositoryFactory(ContextModule contextModule) {
        this.module = contextModule;
    }

    public static RepositoryFactory create(ContextModule contextModule) {
        return new RepositoryFactory(contextModule);
    }

    /**
     * The module hands back the same Repository field each time; nothing new is created here.
     */
    public static Repository provideRepository(ContextModule contextModule) {
        return (Repository) b_2.c(contextModule.getRepository());
    }

    @Override
    public Repository get() {
        return provideRepository(this.module);
    }
}
