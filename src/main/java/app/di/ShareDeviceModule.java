/*
 * Stores a device info object and its ShareDeviceActivity and builds a ShareDevicePresenter from
 * them for ShareDevicePresenterFactory.
 */
package app.di;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.ShareDevice.ShareDeviceActivity;
import com.welrerio.wifi.activity.ShareDevice.ShareDevicePresenter;

/**
 * ShareDeviceModule 类是一个模块类
 */

public class ShareDeviceModule {
    private final ShareDeviceActivity activity;
    private final BaseDeviceInfo deviceInfo;
    public ShareDeviceModule(BaseDeviceInfo baseDeviceInfo, ShareDeviceActivity shareDeviceActivity) {
        this.deviceInfo = baseDeviceInfo;
        this.activity = shareDeviceActivity;
    }

    public ShareDevicePresenter createShareDevicePresenter () {
        // Each call returns a new presenter, with device info passed first and the activity
        // second.
        return new ShareDevicePresenter(this.deviceInfo, this.activity);
    }
}
