/*
 * Keeps an App and a Repository and exposes them with package access to ContextFactory and
 * RepositoryFactory.
 */
package app.di;

import android.content.Context;

import com.welrerio.wifi.Common.App;

import data.Repository;

/**
 * 为依赖注入提供应用上下文与 Repository 的模块类
 */

public class ContextModule {
    private final App app;
    private final Repository repository;

    public ContextModule(App app, Repository repository) {
        this.app = app;
        this.repository = repository;
    }

    Context getContext() {
        // The Context is fetched from the App on every call rather than stored.
        return this.app.getApplication();
    }

    Repository getRepository() {
        return this.repository;
    }
}
