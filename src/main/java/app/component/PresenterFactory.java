package app.component;

import app.di.CeilingLightAdapterFactory;
import app.di.CeilingLightModule;

import com.welrerio.wifi.activity.CeilingLight.CeilingLightActivity;
import com.welrerio.wifi.activity.PresenterBinder;

import dagger.internal.Preconditions;

/**
 * Injects the CeilingLightController that CeilingLightModule provides into CeilingLightActivity.
 */
public final class PresenterFactory {
    private final CeilingLightModule ceilingLightModule;

    private PresenterFactory(CeilingLightModule ceilingLightModule) {
        this.ceilingLightModule = ceilingLightModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(CeilingLightActivity activity) {
        PresenterBinder.setPresenter(activity, CeilingLightAdapterFactory.provideCeilingLightAdapter(this.ceilingLightModule));
    }

    public static final class Builder {
        private CeilingLightModule ceilingLightModule;

        private Builder() {
        }

        public Builder ceilingLightModule(CeilingLightModule ceilingLightModule) {
            this.ceilingLightModule = Preconditions.checkNotNull(ceilingLightModule);
            return this;
        }

        public PresenterFactory build() {
            Preconditions.checkBuilderRequirement(this.ceilingLightModule, CeilingLightModule.class);
            return new PresenterFactory(this.ceilingLightModule);
        }
    }
}
