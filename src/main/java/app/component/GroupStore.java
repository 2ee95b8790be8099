package app.component;

import app.di.ShareDeviceModule;
import app.di.ShareDevicePresenterFactory;

import com.welrerio.wifi.activity.PresenterBinder;
import com.welrerio.wifi.activity.ShareDevice.ShareDeviceActivity;

import dagger.internal.Preconditions;

/**
 * Injects the ShareDevicePresenter that ShareDeviceModule provides into ShareDeviceActivity.
 */
public final class GroupStore {
    private final ShareDeviceModule shareDeviceModule;

    private GroupStore(ShareDeviceModule shareDeviceModule) {
        this.shareDeviceModule = shareDeviceModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(ShareDeviceActivity activity) {
        PresenterBinder.setPresenter(activity, ShareDevicePresenterFactory.provideShareDevicePresenter(this.shareDeviceModule));
    }

    public static final class Builder {
        private ShareDeviceModule shareDeviceModule;

        private Builder() {
        }

        public Builder shareDeviceModule(ShareDeviceModule shareDeviceModule) {
            this.shareDeviceModule = Preconditions.checkNotNull(shareDeviceModule);
            return this;
        }

        public GroupStore build() {
            Preconditions.checkBuilderRequirement(this.shareDeviceModule, ShareDeviceModule.class);
            return new GroupStore(this.shareDeviceModule);
        }
    }
}
