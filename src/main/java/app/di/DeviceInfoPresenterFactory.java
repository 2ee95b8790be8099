package app.di;

import deviceinfo.DeviceInfoPresenter;

import vg.b_2;
import vg.c_2;

/**
 * 设备信息展示工厂类
 */
public final class  DeviceInfoPresenterFactory implements c_2 {
    private final DeviceInfoModule module;

    private DeviceInfoPresenterFactory(DeviceInfoModule deviceInfoModule) {
        this.module = deviceInfoModule;
    }

    public static DeviceInfoPresenterFactory create(DeviceInfoModule deviceInfoModule) {
        return new DeviceInfoPresenterFactory(deviceInfoModule);
    }

    /**
     * Nothing is cached here: each get() asks the module again, and the module builds a fresh
     * DeviceInfoPresenter.
     */
    public static DeviceInfoPresenter provideDeviceInfoPresenter(DeviceInfoModule deviceInfoModule) {
        return (DeviceInfoPresenter) b_2.c(deviceInfoModule.createDeviceInfoPresenter());
    }

    @Override
    public DeviceInfoPresenter get() {
        return provideDeviceInfoPresenter(this.module);
    }
}
