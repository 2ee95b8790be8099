/*
 * Factory handing out ShareDevicePresenter objects from a ShareDeviceModule. create wraps the
 * module, and get forwards to the static provideShareDevicePresenter, which calls
 * createShareDevicePresenter, so each get yields a new presenter.
 */
package app.di;

import com.welrerio.wifi.activity.ShareDevice.ShareDevicePresenter;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * ShareDevicePresenterFactory 是一个工厂类
 */
public final class ShareDevicePresenterFactory implements Factory {
    private final ShareDeviceModule module;

    private ShareDevicePresenterFactory(ShareDeviceModule shareDeviceModule) {
        this.module = shareDeviceModule;
    }

    public static ShareDevicePresenterFactory create(ShareDeviceModule shareDeviceModule) {
        return new ShareDevicePresenterFactory(shareDeviceModule);
    }

    public static ShareDevicePresenter provideShareDevicePresenter(ShareDeviceModule shareDeviceModule) {
        // A null presenter from the module throws here through checkNotNullFromProvides.
        return (ShareDevicePresenter) Preconditions.checkNotNullFromProvides(shareDeviceModule.createShareDevicePresenter());
    }

    @Override
    public ShareDevicePresenter get() {
        // No caching: repeated get calls return distinct presenter objects.
        return provideShareDevicePresenter(this.module);
    }
}
