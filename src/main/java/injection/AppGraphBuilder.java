/*
 * Collects the one ContextModule an AppGraph needs and builds the graph from it. Call create(),
 * then addModule(), then build(); calling build() before a module is added fails its builder
 * requirement check.
 */
package injection;

import app.di.ContextModule;

import dagger.internal.Preconditions;

/**
 * Builds the AppGraph. The ContextModule is required: build() fails without it.
 */
public final class AppGraphBuilder {
    private ContextModule contextModule;

    private AppGraphBuilder() {
    }

    public static AppGraphBuilder create() {
        return new AppGraphBuilder();
    }

    public AppGraphBuilder addModule(ContextModule contextModule) {
        this.contextModule = Preconditions.checkNotNull(contextModule);
        return this;
    }

    public AppGraph build() {
        Preconditions.checkBuilderRequirement(this.contextModule, ContextModule.class);
        return new AppGraph(this.contextModule);
    }
}
