/*
 * Carries the device, module data, update info, rewrite flag and do-not-remind key from
 * ActivityTabBase's firmware check to the three buttons of the update dialog. onPositive stores
 * true under the key, which makes later checks for the same MAC and note return early. onNegative
 * does nothing, and onNeutral starts an OTA screen by one of two routes.
 */
package com.welrerio.wifi;

import android.content.Intent;

import app.user.AppSettings;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.SOUpdateInfo;
import com.welrerio.wifi.activity.DeviceInfo.OTAActivity;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

class FirmwareUpdateListener implements ActivityBase.ThreeChoiceCallback {
    final BaseDeviceInfo deviceInfo;
    final ModuleDetailInfo moduleInfo;
    final SOUpdateInfo updateInfo;
    /**
     * True when the device note was rewritten during the check; the local OTA intent then carries
     * no ModuleDetailInfo.
     */
    final boolean keepModuleInfo;
    final String settingKey;
    final ActivityTabBase base;

    FirmwareUpdateListener(ActivityTabBase base, BaseDeviceInfo deviceInfo, ModuleDetailInfo moduleInfo, SOUpdateInfo updateInfo, boolean keepModuleInfo, String settingKey) {
        this.base = base;
        this.deviceInfo = deviceInfo;
        this.moduleInfo = moduleInfo;
        this.updateInfo = updateInfo;
        this.keepModuleInfo = keepModuleInfo;
        this.settingKey = settingKey;
    }
    @Override
    public void onPositive() {
        AppSettings.getInstance().putBoolean(settingKey, true);
    }

    @Override
    public void onNegative() {}

    @Override
    public void onNeutral() {
        // Remote devices on remote version 11 or later, except protocol 14, update through the
        // remote OTA screen (request 99). All others use OTAActivity with MAC, timeout and
        // BLE flag.
        if (deviceInfo.isRemoteVersionAtLeast11() && deviceInfo.getProtocolType() != 14) {

            ModuleDetailInfo newModuleInfo = moduleInfo;
            // The target module info keeps the current device and module type and takes the rest
            // from updateInfo.
            newModuleInfo = ModuleDetailInfo.fromDeviceInfo(newModuleInfo.deviceType, newModuleInfo.moduleType, updateInfo);

            String updateContent = updateInfo.content;
            Intent intent = FlutterUtil
                    .createRemoteOtaIntent(base, moduleInfo, newModuleInfo, updateContent);
            // The remote route also passes the remote device's id.
            intent.putExtra("deviceId", deviceInfo.getRemoteDevice().getDeviceId());

            // Started for a result under request code 99, which comes back to base's
            // onActivityResult.
            base.startActivityForResult(intent, 99);
        } else {
            Intent otaIntent = new Intent(base, OTAActivity.class);

            // The version name matches the one shown in the dialog: the module description, a dot,
            // then the new version number.
            otaIntent.putExtra("newVerName", deviceInfo.buildModuleDetailInfo("").toString() + "." + updateInfo.firmwareVerNum_New);
            otaIntent.putExtra("updateContent", updateInfo.content);
            if (!keepModuleInfo) otaIntent.putExtra("ModuleDetailInfo", moduleInfo);

            otaIntent.putExtra("macAddress", deviceInfo.getMacAddress());
            otaIntent.putExtra("TimeOut", updateInfo.timeoutSeconds);
            otaIntent.putExtra("isBLE", deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE);
            base.startActivity(otaIntent);
        }
    }
}
