/*
 * A builder collects one DeviceInfoModule, and build checks that it was given. inject asks
 * DeviceInfoPresenterFactory for a presenter from that module and hands it to the activity through
 * PresenterBinder.
 */
package component;

import app.di.DeviceInfoModule;
import app.di.DeviceInfoPresenterFactory;

import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.activity.PresenterBinder;

import dagger.internal.Preconditions;

/**
 * Injects the DeviceInfoPresenter that DeviceInfoModule provides into DeviceInfoActivity.
 */
public final class ComponentBuilder {
    private final DeviceInfoModule deviceInfoModule;

    private ComponentBuilder(DeviceInfoModule deviceInfoModule) {
        this.deviceInfoModule = deviceInfoModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(DeviceInfoActivity activity) {
        PresenterBinder.setPresenter(activity, DeviceInfoPresenterFactory.provideDeviceInfoPresenter(this.deviceInfoModule));
    }

    public static final class Builder {
        private DeviceInfoModule deviceInfoModule;

        private Builder() {
        }

        public Builder module(DeviceInfoModule deviceInfoModule) {
            // A null module fails here, at the call that passed it.
            this.deviceInfoModule = Preconditions.checkNotNull(deviceInfoModule);
            return this;
        }

        public ComponentBuilder build() {
            // Calling build without module() fails here rather than producing a component that has
            // no module to provide a presenter from.
            Preconditions.checkBuilderRequirement(this.deviceInfoModule, DeviceInfoModule.class);
            return new ComponentBuilder(this.deviceInfoModule);
        }
    }
}
