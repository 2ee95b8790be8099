/*
 * Factory handing out DeviceInfoPresenter objects from a DeviceInfoModule. create wraps the
 * module, and get forwards to the static provideDeviceInfoPresenter, which calls
 * createDeviceInfoPresenter, so each get yields a new presenter.
 */
package app.di;

import presenter.DeviceInfoPresenter;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * 设备信息展示工厂类
 */
public final class  DeviceInfoPresenterFactory implements Factory {
    private final DeviceInfoModule module;

    private DeviceInfoPresenterFactory(DeviceInfoModule deviceInfoModule) {
        this.module = deviceInfoModule;
    }

    public static DeviceInfoPresenterFactory create(DeviceInfoModule deviceInfoModule) {
        return new DeviceInfoPresenterFactory(deviceInfoModule);
    }

    public static DeviceInfoPresenter provideDeviceInfoPresenter(DeviceInfoModule deviceInfoModule) {
        // A null presenter from the module throws here through checkNotNullFromProvides rather
        // than reaching the caller.
        return (DeviceInfoPresenter) Preconditions.checkNotNullFromProvides(deviceInfoModule.createDeviceInfoPresenter());
    }

    @Override
    public DeviceInfoPresenter get() {
        return provideDeviceInfoPresenter(this.module);
    }
}
