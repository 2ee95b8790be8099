/*
 * Fallback device that DeviceFactory.createDevice returns for any unmapped type code, and so also
 * what changeType gives for such a code. It reports itself as invalid and offline, with protocol
 * type, supported flags and max channels all 0. It also reports no candle support and the NONE
 * status mode type.
 */
package com.welrerio.wifi.Device;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.ResourceIds;

import java.util.ArrayList;

public class TypeNone extends BaseDeviceInfo {
    public TypeNone(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    protected void refresh() {
        // Any refresh that reaches this object throws AbstractMethodError; callers can filter such
        // a device out first with isValidDevice, which returns false here.
        throw new AbstractMethodError();
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getModelName() {
        return "Unknown ";
    }

    @Override
    public int getProtocolType() {
        return 0;
    }

    @Override
    public String getDeviceTypeName() {
        return "Unknown";
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.unknownDevice;
    }

    @Override
    public boolean isValidDevice() {
        return false;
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
    public boolean isOnline() {
        return false;
    }

    @Override
    public ArrayList getModeList() {
        // getModeList, getPageClass and getItems all return null rather than empty values, so
        // callers must check for null before iterating or opening a page.
        return null;
    }

    @Override
    public StatusModeType getStatusModeType() {
        return StatusModeType.StatusModeType_NONE;
    }

    @Override
    public Class getPageClass() {
        return null;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        return null;
    }
}
