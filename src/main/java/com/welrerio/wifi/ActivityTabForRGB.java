/*
 * Shows control tabs for colour-light devices and manages the power, timer, sequence, calibration
 * and group menu items. initDevicePage picks a DeviceFactory tab list by device type and falls
 * back to the first device's own items. The menu items are cached in onCreateOptionsMenu, then
 * updateMenuVisibility and onTabChanged toggle them. setPowerIcon keeps powerOn and the power icon
 * in step; it is registered as the current device's state listener in onCreate and removed in
 * onDestroy. The calibration item either opens ColorCalibrationActivity directly or first queries
 * the device and shows a seek-bar popup.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import app.picker.SeekBarPopup;
import app.picker.ValuePickerPopup;

import com.welrerio.hagallbjarkan.utils.ConvertUtil;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.activity.NewSymphony.SymphonyColorCalibrationActivity;
import com.welrerio.wifi.activity.deviceSetting.ColorCalibrationActivity;

import java.util.ArrayList;
import java.util.Iterator;

import app.device.Device;
import app.device.ItemsHolder;
import app.device.StatusReporter;

public class ActivityTabForRGB extends ActivityTabBase {
    private BaseDeviceInfo device;
    private ArrayList fragments3;
    private MenuItem powerItem, timerItem, sequenceItem, groupItem, calibrationItem;
    private SeekBarPopup calibrationCallback;

    /**
     * Each add helper uses the same loop: the body fetches the next DeviceTab and the update
     * clause then calls addTab with it. Tabs are therefore added in list order, and every call
     * receives the list's total size, not a position. The first flag is true when more than one
     * device kind is present.
     */
    private void addSingleColorDevices() {
        boolean val = !hasOnlyOneDeviceKind();
        ArrayList tabs = DeviceFactory.getCctTabs(val, false, this.isAllSupportE());
        DeviceTab tab;

        for (Iterator it = tabs.iterator(); it.hasNext(); this.addTab(tabs.size(), tab.getNameRes(), tab.getLabelRes(), tab.getFragment())) {
            tab = (DeviceTab) it.next();
        }
    }

    /**
     * When single is true this uses getRgbTabs; otherwise getCctTabs, which also receives the
     * isAllSupportE result. Both receive whether any device reports busy.
     */
    private void addDevicesByMode(boolean single) {
        boolean val = !hasOnlyOneDeviceKind();
        boolean hasSymphony = this.hasSyncDevice();
        ArrayList tabs;

        if (single)
            tabs = DeviceFactory.getRgbTabs(val, hasSymphony);
        else
            tabs = DeviceFactory.getCctTabs(val, hasSymphony, this.isAllSupportE());

        DeviceTab tab;
        for (Iterator it = tabs.iterator(); it.hasNext(); this.addTab(tabs.size(), tab.getNameRes(), tab.getLabelRes(), tab.getFragment())) {
            tab = (DeviceTab) it.next();
        }
    }

    private void addWhiteDevices() {
        boolean val = !hasOnlyOneDeviceKind();
        boolean hasSymphony = this.hasSyncDevice();
        ArrayList tabs = DeviceFactory.getSymphonyTabs(val, hasSymphony, this.isAllSupportE());

        DeviceTab tab;
        for (Iterator it = tabs.iterator(); it.hasNext(); this.addTab(tabs.size(), tab.getNameRes(), tab.getLabelRes(), tab.getFragment())) {
            tab = (DeviceTab) it.next();
        }
    }

    private void addCctDevices() {
        boolean val = !hasOnlyOneDeviceKind();
        ArrayList tabs = DeviceFactory.getExtendedTabs(val, true, this.isAllSupportE());

        DeviceTab tab;
        for (Iterator it = tabs.iterator(); it.hasNext(); this.addTab(tabs.size(), tab.getNameRes(), tab.getLabelRes(), tab.getFragment())) {
            tab = (DeviceTab) it.next();
        }
    }

    private void addDimmerDevices() {
        boolean val = !hasOnlyOneDeviceKind();
        ArrayList tabs = DeviceFactory.getExtendedTabs(val, false, this.isAllSupportE());

        DeviceTab tab;
        for (Iterator it = tabs.iterator(); it.hasNext(); this.addTab(tabs.size(), tab.getNameRes(), tab.getLabelRes(), tab.getFragment())) {
            tab = (DeviceTab) it.next();
        }
    }

    /**
     * True only when every device passes isSubtypeI and, cast to ItemsHolder, has items. Because
     * of the short-circuit, the cast runs only for subtype-I devices. An empty list yields true,
     * and the loop never stops early.
     */
    private boolean allDevicesCalibrated() {
        ArrayList devices = getDeviceInfos();
        boolean allHaveItems = true;

        Iterator it = devices.iterator();
        while (it.hasNext()) {
            BaseDeviceInfo deviceInfo = (BaseDeviceInfo) it.next();
            if (!deviceInfo.isSubtypeI() || !((ItemsHolder)deviceInfo).hasItems()) {
                allHaveItems = false;
            }
        }

        return allHaveItems;
    }

    /**
     * Returns true at the first device that implements StatusReporter and reports busy. Returns
     * false for an empty list or when none is busy.
     */
    private boolean hasSyncDevice() {
        BaseDeviceInfo deviceInfo;
        for (Iterator it = getDeviceInfos().iterator(); it.hasNext();) {
            deviceInfo = ((BaseDeviceInfo)it.next());
            if ((deviceInfo instanceof StatusReporter) && ((StatusReporter)deviceInfo).isBusy()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends only the current device's MAC, wrapped in a one-element list under GROUP_DEVICE_MAC.
     */
    private void openColorCalibration() {
        Intent intent = new Intent(this, ColorCalibrationActivity.class);
        ArrayList macs = new ArrayList();
        macs.add(device.getMacAddress());
        intent.putStringArrayListExtra("GROUP_DEVICE_MAC", macs);
        this.startActivity(intent);
    }

    private void openSymphonyCalibration() {
        // The popup is built once and reused on later calls, so its value is refreshed by the
        // query below rather than by re-creating it.
        if (calibrationCallback == null) {
            calibrationCallback = new SeekBarPopup(this) {
                @Override
                public void onValueChanged(int value) {
                    Log.i("ActivityTabForRGB", "onBeadsCountChanged: " + value);
                    // The mode is stored on the device object only for symphony lamps that hold
                    // state. The delay command is sent on every value change regardless.
                    if (ActivityTabForRGB.this.device.isSymphonyLamp() && ActivityTabForRGB.this.device.hasDeviceState())
                        ((Device) ActivityTabForRGB.this.device).setMode(value);

                    byte[] cmd = ProtocolCommands.buildDelayCommand(value);
                    Log.i("ActivityTabForRGB", "onBeadsCountChanged: data: " + ConvertUtil.byte2HexStr(cmd, cmd.length));
                    ActivityTabForRGB.this.sendRawCommand(cmd);
                }

                @Override
                public void onConfirm() {
                    Intent intent = new Intent(ActivityTabForRGB.this, SymphonyColorCalibrationActivity.class);
                    ArrayList macs = new ArrayList();
                    macs.add(ActivityTabForRGB.this.device.getMacAddress());
                    intent.putStringArrayListExtra("GROUP_DEVICE_MAC", macs);
                    ActivityTabForRGB.this.startActivity(intent);
                    // The calibration activity is started before the popup is dismissed. The field
                    // is used, not a local, so it is the same reused popup that closes.
                    ActivityTabForRGB.this.calibrationCallback.dismissPopup();
                }

                @Override
                public void onDone() {
                }
            };
        }

        // The loading dialog is dismissed in both callbacks, so every outcome of the ping request
        // clears it. A null payload only logs and shows no popup.
        this.showLoadingDialog();
        this.requestDeviceData(this, this.device,
                ProtocolCommands.buildPingCommand(), 8, new ActivityCMDBase.ResultCallback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] data) {
                        ActivityTabForRGB.this.dismissLoadingDialog();
                        if (data == null) {
                            Log.e("showSymphonySettingDialog", "showSymphonySettingDialog: no data");
                        } else {
                            Log.i("showSymphonySettingDialog", "onSuccess: " + ConvertUtil.byte2HexStr(data, data.length));
                            // Bytes 11 and 12 form a big-endian unsigned 16-bit count, so the
                            // reply must hold at least 13 bytes. Masking with 0xFF stops sign
                            // extension: 0x01 and 0x2C give 256 + 44 = 300, and 0xFF, 0xFF give
                            // 65535 rather than a negative number.
                            int beadsCount = (data[11] & 0xFF) << 8 & 0xFFFF | data[12] & 0xFF;
                            ActivityTabForRGB.this.calibrationCallback.setValue(beadsCount);
                            ActivityTabForRGB.this.calibrationCallback.showPopup(ActivityTabForRGB.this.getContentView());
                        }
                    }

                    @Override
                    public void onFailure(String msg, int code) {
                        ActivityTabForRGB.this.dismissLoadingDialog();
                        Log.e("sendQueryCommand", "onError: " + msg);
                    }
                });
    }

    /**
     * Offers two entries, and the picker index selects the action: 0 opens the timer list and 1
     * opens the more menu.
     */
    private void showCalibrationMenu() {
        ArrayList items = new ArrayList();
        items.add(new ListValueItem(0, this.getString(StringIds.timerOption)));
        items.add(new ListValueItem(1, this.getString(StringIds.moreOption)));
        ValuePickerPopup picker = new ValuePickerPopup(this) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                switch (index) {
                    case 0:
                        ActivityTabForRGB.this.openTimerList();
                        break;
                    case 1:
                        ActivityTabForRGB.this.showMoreMenu();
                }
            }
        };
        picker.setItems(items);
        picker.showPopup(this.getContentView());
    }

    /**
     * Dereferences every cached menu item, so it may only run after onCreateOptionsMenu has looked
     * them up.
     */
    private void updateMenuVisibility() {
        powerItem.setVisible(true);
        setPowerIcon(this.powerOn);
        // Type 167 hides timer and sequence and shows calibration and group. Every other type
        // shows sequence only when isAllSupportE holds and hides timer for flag-group-A types. It
        // shows calibration only when allDevicesCalibrated holds, and it always hides group.
        if (this.getDeviceType() == 167) {
            this.timerItem.setVisible(false);
            this.sequenceItem.setVisible(false);
            this.calibrationItem.setVisible(true);
            this.groupItem.setVisible(true);
        } else {
            this.sequenceItem.setVisible(this.isAllSupportE());
            if (BaseDeviceInfo.isFlagGroupA(this.getDeviceType())) {
                this.timerItem.setVisible(false);
            } else {
                this.timerItem.setVisible(true);
            }
            this.calibrationItem.setVisible(this.allDevicesCalibrated());
            this.groupItem.setVisible(false);
        }
    }

    private void addSymphonyDevices() {
        boolean val = !hasOnlyOneDeviceKind();
        ArrayList tabs = DeviceFactory.getTertiaryTabs(val, this.isAllSupportE());

        DeviceTab tab;
        for (Iterator it = tabs.iterator(); it.hasNext(); this.addTab(tabs.size(), tab.getNameRes(), tab.getLabelRes(), tab.getFragment())) {
            tab = (DeviceTab) it.next();
        }
    }

    private void addRgbwDevices() {
        boolean val = !hasOnlyOneDeviceKind();
        ArrayList tabs = DeviceFactory.getSecondaryTabs(val, this.isAllSupportE());

        DeviceTab tab;
        for (Iterator it = tabs.iterator(); it.hasNext(); this.addTab(tabs.size(), tab.getNameRes(), tab.getLabelRes(), tab.getFragment())) {
            tab = (DeviceTab) it.next();
        }
    }

    /**
     * Unlike the other helpers, getBasicTabs takes no device-kind flag.
     */
    private void addAllDevices() {
        ArrayList tabs = DeviceFactory.getBasicTabs(this.isAllSupportE());

        DeviceTab tab;
        for (Iterator it = tabs.iterator(); it.hasNext(); this.addTab(tabs.size(), tab.getNameRes(), tab.getLabelRes(), tab.getFragment())) {
            tab = (DeviceTab) it.next();
        }
    }

    public void setPowerIcon(boolean powerState) {
        // powerOn is stored before the null check, so a state reported before the menu exists is
        // still applied when updateMenuVisibility later runs.
        powerOn = powerState;

        if (powerItem != null) {
            if (powerState) {
                powerItem.setIcon(ResourceIds.powerOnIcon);
            } else {
                powerItem.setIcon(ResourceIds.powerOffIcon);
            }

        }
    }

    @Override
    protected void initDevicePage(Bundle extras) {
        fragments3 = new ArrayList();
        int deviceType = this.getDeviceType();
        BaseDeviceInfo.isFlagGroupA(deviceType);
        // Only exact type values are matched, in this order; any other type falls to the else
        // branch.
        if (deviceType == 33554432)
            this.addRgbwDevices();
        else if (deviceType == 67108864)
            this.addSymphonyDevices();
        else if (deviceType == 134217728)
            this.addCctDevices();
        else if (deviceType == 16777216)
            this.addDimmerDevices();
        else if (deviceType == 268435456)
            this.addSingleColorDevices();
        else if (deviceType == 536870912)
            this.addAllDevices();
        else if (deviceType == 51)
            this.addDevicesByMode(false);
        else if (deviceType == 161)
            this.addWhiteDevices();
        else if (deviceType == 8)
            this.addDevicesByMode(true);
        else { // Otherwise the first device in the list supplies the tabs.
            ArrayList devices = getDeviceInfos();
            // With no devices, no tab is added. Otherwise the first device's getItems list, built
            // with the same multi-kind flag, supplies the tabs through the same loop pattern.
            if (devices.size() > 0) {
                ArrayList pages = ((BaseDeviceInfo) devices.get(0)).getItems(!this.hasOnlyOneDeviceKind());
                DeviceTab tab;
                for (Iterator it = pages.iterator(); it.hasNext(); this.addTab(pages.size(), tab.getNameRes(), tab.getLabelRes(), tab.getFragment())) {
                    tab = (DeviceTab) it.next();
                }
            }
        }
    }

    @Override
    protected void openTimerList() {
        // Forwards title, type, group MACs and wiring type so the timer list can address the same
        // devices.
        Intent intent = new Intent(self2, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", this.getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", this.getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", this.getGroupDeviceMacs());
        intent.putExtra("WIRING_TYPE", this.getWiringType());
        startActivity(intent);
    }

    @Override
    protected void onPowerStateChanged(boolean powerState) {
        setPowerIcon(powerState);
    }

    @Override
    protected void onCreate(Bundle extras) {
        super.onCreate(extras);
        device = this.getCurrentDevice();
        // Attached only when a current device exists; states it reports then update powerOn and
        // the icon.
        if (device != null)
            device.setStateListener(this::setPowerIcon);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(CandleResourceIds.rgbMenu, menu);
        powerItem = menu.findItem(ViewIds.menuPower);
        timerItem = menu.findItem(ViewIds.menuTimer);
        sequenceItem = menu.findItem(ViewIds.menuSequence);
        calibrationItem = menu.findItem(ViewIds.menuCalibration);
        groupItem = menu.findItem(ViewIds.menuGroup);
        updateMenuVisibility();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so that no state callback reaches the activity during
        // teardown.
        if (device != null)
            device.setStateListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Power toggles the stored powerOn. Calibration opens the colour calibration screen when
        // allDevicesCalibrated holds and otherwise starts the query-and-popup flow. Every item
        // except home still falls through to super.
        if (id == ViewIds.menuPower) {
            setPower(!powerOn, true);
        } else if (id == ViewIds.menuTimer) {
            openTimerList();
        } else if (id == ViewIds.menuSequence) {
            showMoreMenu();
        } else if (id == ViewIds.menuCalibration) {
            if (allDevicesCalibrated()) {
                openColorCalibration();
            } else {
                openSymphonyCalibration();
            }
        } else if (id == ViewIds.menuGroup) {
            showCalibrationMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onTabChanged() {
        // Tab changes can occur before the menu is inflated, so nothing is touched until all five
        // items are cached.
        if (timerItem != null && powerItem != null && sequenceItem != null && calibrationItem != null && groupItem != null) {
            // On the three hidden-tab titles only power, timer and sequence are hidden, and
            // calibration and group keep their previous visibility. Any other tab restores the
            // full rules from updateMenuVisibility.
            if (currentTabTitle.equals(getString(StringIds.menuHiddenTab)) ||
                    currentTabTitle.equals(getString(StringIds.menuHiddenTabAlt)) ||
                    currentTabTitle.equals(getString(StringIds.menuHiddenTabExtra))) {
                powerItem.setVisible(false);
                timerItem.setVisible(false);
                sequenceItem.setVisible(false);
            }
            else
                updateMenuVisibility();
        }
    }
}
