/*
 * Both providers are created once from the same module in the package-private constructor. Each
 * accessor calls its factory's get, so whether instances are shared depends on those factories.
 */
package injection;

import android.content.Context;

import app.di.ContextFactory;
import app.di.ContextModule;
import app.di.RepositoryFactory;

import data.Repository;

/**
 * The application graph that App.initApp builds from its ContextModule. It hands out the
 * application Context and the Repository through the module's factories.
 */
public final class AppGraph {
    private final ContextFactory contextProvider;
    private final RepositoryFactory repositoryProvider;

    AppGraph(ContextModule contextModule) {
        this.contextProvider = ContextFactory.create(contextModule);
        this.repositoryProvider = RepositoryFactory.create(contextModule);
    }

    public Context context() {
        return this.contextProvider.get();
    }

    public Repository repository() {
        return this.repositoryProvider.get();
    }
}
