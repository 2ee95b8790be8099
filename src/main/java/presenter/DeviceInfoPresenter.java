/*
 * The presenter is bound to one DeviceInfoActivity, reached through BasePresenter's activity
 * field. On every call it resolves the device by MAC address through device(), so every action
 * works on the instance the ConnectionManager currently holds. Cloud calls are composed with
 * bindToLifecycle so their results are dropped once the screen goes away, and their outcomes are
 * written back to the view. refreshDeviceInfo is the entry point for redrawing; the screens
 * launched with request 99 are the ones whose result is expected to bring it back.
 */
package presenter;

import android.content.Intent;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.R;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOUpdateInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.DeviceInfo.AccessibilityActivity;
import com.welrerio.wifi.activity.DeviceInfo.OTAActivity;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleService;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionRegistry;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import command.BasePresenter;
import remote.ErrorConsumer;

/**
 * Fills the device info screen from the live device and runs its actions: the signal query
 * (the cloud's last router RSSI for the device), the device settings, the firmware upgrade and a
 * BLE reconnect. Screens whose result should refresh this one are started with request 99.
 */
public class DeviceInfoPresenter extends BasePresenter {
    private final BaseDeviceInfo deviceInfo;

    public DeviceInfoPresenter(BaseDeviceInfo deviceInfo, DeviceInfoActivity activity) {
        super(activity);
        this.deviceInfo = deviceInfo;
    }

    /**
     * Safe to cast because the constructor only accepts a DeviceInfoActivity.
     */
    private DeviceInfoActivity view() {
        return (DeviceInfoActivity) this.activity;
    }

    /** The instance the ConnectionManager holds for this MAC, else the one given at creation. */
    private BaseDeviceInfo device() {
        // Looks the device up again on every call instead of caching it, so a reconnect that swaps
        // the instance in the ConnectionManager is picked up by the next action.
        BaseDeviceInfo live = ConnectionManager.getCurrent() == null ? null
                : ConnectionManager.getCurrent().findDeviceInfoByMacAddress(this.deviceInfo.getMacAddress());
        return live != null ? live : this.deviceInfo;
    }

    public void refreshDeviceInfo() {
        BaseDeviceInfo device = device();
        view().setDeviceName(device.getName());
        view().setStatusText(device.buildModuleDetailInfo(device.getNote()).toString());
        // An offline device hides the bottom action bar and shows the offline hint; any other
        // status does the reverse.
        boolean offline = device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine;
        view().setOfflineHintVisible(offline);
        if (offline) {
            view().hideBottomBar();
        } else {
            view().showBottomBar();
        }
    }

    public void requestSignalStrength() {
        // A failed request and an empty answer both end up at showSignalUnknown, so the view
        // always leaves its loading state.
        WelrerioService.getSingleDeviceState2("ZGBLE", device().getMacAddress())
                .compose(this.activity.bindToLifecycle())
                .subscribe(item -> onSignal((SOModuleItem) item), error -> view().showSignalUnknown());
    }

    private void onSignal(SOModuleItem item) {
        // A routerRssi of 0 is treated as "no reading" rather than as a real signal value.
        if (item == null || item.routerRssi == 0) {
            view().showSignalUnknown();
        } else {
            view().setSignalStrength(item.routerRssi);
        }
    }

    public void openSettings() {
        Intent intent = new Intent(this.activity, AccessibilityActivity.class);
        intent.putExtra("macAddress", device().getMacAddress());
        // Request code 99 lets the activity recognise the result of this screen when it comes
        // back.
        this.activity.startActivityForResult(intent, 99);
    }

    /**
     * Asks the cloud for newer firmware; a failed check shows the error, no newer firmware says
     * so. Remote devices on remote version 11 or later (except protocol 14) update through the
     * remote OTA screen, the others through OTAActivity.
     */
    public void startUpgrade() {
        final BaseDeviceInfo device = device();
        final ModuleDetailInfo moduleInfo = device.buildModuleDetailInfo(device.getNote());
        // The progress indicator is dismissed on both paths: in onUpdateInfo on success and in the
        // error consumer on failure.
        this.activity.showDefaultProgress();
        WelrerioService.checkNewVer2(moduleInfo)
                .compose(this.activity.bindToLifecycle())
                .subscribe(info -> onUpdateInfo(device, moduleInfo, (SOUpdateInfo) info), new ErrorConsumer() {
                    @Override
                    public void onError(RequestErrorException e) {
                        DeviceInfoPresenter.this.activity.dismissProgress();
                        DeviceInfoPresenter.this.activity.showError(e);
                    }
                });
    }

    private void onUpdateInfo(BaseDeviceInfo device, ModuleDetailInfo moduleInfo, SOUpdateInfo updateInfo) {
        this.activity.dismissProgress();
        // An upgrade starts only when hasNewVersion is true and status equals 1. Any other
        // combination is reported to the user as the latest version.
        if (!updateInfo.hasNewVersion || updateInfo.status != 1) {
            this.activity.showToastRes(R.string.already_latest_version);
            return;
        }
        Intent intent;
        // A remote device on version 11 or later with protocol 14 still goes down the OTAActivity
        // branch.
        if (device.isRemoteVersionAtLeast11() && device.getProtocolType() != 14) {
            // The target ModuleDetailInfo is built from the update info so the remote OTA screen
            // receives both the current and the new module details.
            ModuleDetailInfo newModuleInfo = ModuleDetailInfo.fromDeviceInfo(moduleInfo.deviceType, moduleInfo.moduleType, updateInfo);
            intent = FlutterUtil.createRemoteOtaIntent(this.activity, moduleInfo, newModuleInfo, updateInfo.content);
            intent.putExtra("deviceId", device.getRemoteDevice().getDeviceId());
        } else {
            intent = new Intent(this.activity, OTAActivity.class);
            intent.putExtra("ModuleDetailInfo", moduleInfo);
            intent.putExtra("macAddress", device.getMacAddress());
            // timeoutSeconds comes from the cloud's answer and is passed to the OTA screen
            // unchanged.
            intent.putExtra("TimeOut", updateInfo.timeoutSeconds);
        }
        this.activity.startActivityForResult(intent, 99);
    }

    /** Reconnects the BLE link kept for this device, if there is one. */
    public void retryBle() {
        // Does nothing when the registry holds no connection for this MAC address under the key 2.
        BleService service = DeviceConnectionRegistry.getConnection(device().getMacAddress(), 2);
        if (service != null) {
            service.connect();
        }
    }
}
