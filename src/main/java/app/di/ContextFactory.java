package app.di;

import android.content.Context;

import vg.b_2;
import vg.c_2;

/**
 * 在依赖注入（DI）框架中提供 Context 的工厂类
 */
public final class ContextFactory implements c_2 {
    private final ContextModule module;

    private ContextFactory(ContextModule contextModule) {
        this.module = contextModule;
    }

    public static ContextFactory create(ContextModule contextModule) {
        return new ContextFactory(contextModule);
    }

    /**
     * Lets callers get the context without a factory instance; get() calls this each time.
     */
    public static Context provideContext(ContextModule contextModule) {
        return (Context) b_2.c(contextModule.getContext());
    }

    @Override
    public Context get() {
        return provideContext(this.module);
    }
}
