/*
 * Placeholder device type for protocol 29 that declares no capabilities. Its model name, type
 * name, candle type, status mode, mode list, page class and tab list are all null, and its channel
 * values and flags are zero. Callers must check for null before showing or opening anything for
 * this type, and both isStatePersistent and isOnline are false.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;

import java.util.ArrayList;

public class FillLight0x1D extends BaseDeviceInfo {
    public FillLight0x1D(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return null;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public int getProtocolType() {
        return 29;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public int getSupportedFlags() {
        return 0;
    }

    @Override
    public int getMaxChannels() {
        return 0;
    }

    @Override
    public ArrayList getModeList() {
        return null;
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        return null;
    }

    @Override
    public Class getPageClass() {
        return null;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        return null;
    }

    @Override
    public String getDeviceTypeName() {
        return null;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    // Not implemented for this device type; the base class never calls it.
    protected void refresh() {
        throw new AbstractMethodError();
    }
}
