/*
 * Answers the app's capability queries for a symphony RGB controller with protocol 161, mostly
 * with constants, so callers can pick pages, mode options and behaviour without asking the device.
 * The only mutable data it touches is the inherited deviceState: setMode splits a mode into two
 * bytes there and getMode joins them back.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBSymphonyDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.R;

import java.util.ArrayList;

import app.device.Device;
import app.device.Readiness;
import app.device.StatusReporter;
import app.user.AppSettings;
import util.HexUtils;

public class Ctrl_Mini_RGB_Symphony_0xa1 extends RGBSymphonyDeviceInfo implements Device, Readiness, StatusReporter {
    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(R.string.symphony_model_name);
    }

    @Override
    public boolean isRemoteMode() {
        return true;
    }

    @Override
    public int getProtocolType() {
        return 161;
    }

    /**
     * Uses the LED version from the base class: 3 or below gives true, and 4 or above gives false.
     */
    @Override
    public boolean isStatePersistent() {
        return getLedVersion() < 4;
    }

    @Override
    public int getChannelCount() {
        return R.drawable.tab_device_aeon;
    }

    /**
     * Busy means the app settings store contains this device's MAC address; the device itself is
     * not queried.
     */
    @Override
    public boolean isBusy() {
        return AppSettings.getInstance().contains(getMacAddress());
    }

    @Override
    public int getSupportedFlags() {
        return 268435456;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getMaxChannels() {
        return 1;
    }

    // The mode is stored as two bytes in the device state.
    @Override
    public int getMode() {
        DeviceState deviceState = this.deviceState;
        // A null deviceState reads as mode 0 instead of throwing.
        if (deviceState == null) {
            return 0;
        }
        // The array is built high byte first, which is the same pairing setMode uses when it
        // splits a value.
        return HexUtils.bytesToInt(new byte[]{deviceState.modeHighByte, this.deviceState.modeLowByte});
    }

    @Override
    public ArrayList getModeList() {
        ArrayList<ListValueItem> modes = new ArrayList<>();
        modes.add(new ListValueItem(2, App.getInstance().getString(R.string.mode_option_2)));
        modes.add(new ListValueItem(5, App.getInstance().getString(R.string.mode_option_5)));
        return modes;
    }

    @Override
    public boolean isOnline2() {
        return true;
    }

    @Override
    public void setMode(int mode) {
        // Without a deviceState the new mode is dropped silently, so getMode keeps returning 0.
        if (this.deviceState == null) {
            return;
        }
        // Only elements 0 and 1 of the converted array are kept, as the high and low bytes
        // respectively.
        byte[] bytes = HexUtils.intToBytes(mode);
        this.deviceState.modeLowByte = bytes[1];
        this.deviceState.modeHighByte = bytes[0];
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    /**
     * Returns an empty list whatever mixedKinds is, so this type offers no tabs.
     */
    @Override
    public ArrayList getItems(boolean mixedKinds) {
        return new ArrayList();
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(R.string.symphony_device_type);
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    public Ctrl_Mini_RGB_Symphony_0xa1(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    // Not implemented for this device type; the base class never calls it.
    protected void refresh() {
        throw new AbstractMethodError();
    }
}
