/*
 * Models a plant light that returns fixed answers and marks itself with the ChristmasCapable
 * interface. The model name and the device type name come from the same string resource through
 * App.getStringRes. isVersionAtLeast8 is forced false whatever the firmware, the mode list is
 * empty, tabs are null, and the status mode is the one without brightness.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

import app.device.ChristmasCapable;

public class GAON_PlantLight_0x2D extends BaseDeviceInfo implements ChristmasCapable {
    public GAON_PlantLight_0x2D(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public boolean isVersionAtLeast8() {
        // Forced false, so every check on this flag treats the device as older than version 8,
        // whatever its reported LED version.
        return false;
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getModelName() {
        return App.getStringRes(ResourceIds4.name_plant_light);
    }

    @Override
    public int getProtocolType() {
        return 45;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.res_plant_light;
    }

    @Override
    public int getSupportedFlags() {
        return 0;
    }

    @Override
    public int getMaxChannels() {
        return 1;
    }

    @Override
    public ArrayList getModeList() {
        return new ArrayList();
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        return BaseDeviceInfo.StatusModeType.StatusModeType_NONE_NO_BRIGHT;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabBase.class;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        // No tab list is built here, and null comes back, so the page opened from ActivityTabBase
        // has to handle that.
        return null;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getStringRes(ResourceIds4.name_plant_light);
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
