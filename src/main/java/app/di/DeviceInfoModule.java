/*
 * Stores a device info object and its DeviceInfoActivity, then builds a DeviceInfoPresenter from
 * them for DeviceInfoPresenterFactory.
 */
package app.di;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;

import presenter.DeviceInfoPresenter;

/**
 * 设备信息模块
 */
public class DeviceInfoModule {

    private final DeviceInfoActivity activity;
    private final BaseDeviceInfo deviceInfo;

    public DeviceInfoModule(BaseDeviceInfo deviceInfo, DeviceInfoActivity activity){
        this.deviceInfo = deviceInfo;
        this.activity = activity;
    }
    // 提供DeviceInfoPresenter实例
    public DeviceInfoPresenter createDeviceInfoPresenter(){
        // Each call returns a new presenter, with device info passed first and the activity
        // second.
        return new DeviceInfoPresenter(deviceInfo,activity);
    }
}
