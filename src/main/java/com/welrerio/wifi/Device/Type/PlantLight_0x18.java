/*
 * Describes a single-channel device directly on BaseDeviceInfo, opening the generic
 * ActivityTabBase page. Its names come from string resources and its other answers are constants.
 * It reports itself offline and offers one mode, and refresh throws AbstractMethodError when
 * called, so this class reads no device state.
 */
package com.welrerio.wifi.Device.Type;

import app.device.ChristmasCapable;
import com.welrerio.wifi.ActivityTabBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

public class PlantLight_0x18 extends BaseDeviceInfo implements ChristmasCapable {
    public PlantLight_0x18(DeviceInfo sLDeviceInfo) {
        super(sLDeviceInfo);
    }
    @Override
    public CandleSupportedType getSupportedType() {
        // No candle variant is supported.
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getModelName() {
        // The model name and the device type name both use the same plantLightName string.
        return App.getStringRes(ResourceIds4.plantLightName);
    }

    @Override
    public int getProtocolType() {
        // Protocol number 24, which is 0x18 in hex.
        return 24;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.plantLightIcon;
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
    public StatusModeType getStatusModeType() {
        // This is the no-bright variant, while SprayLight_0x1B returns plain StatusModeType_NONE.
        return StatusModeType.StatusModeType_NONE_NO_BRIGHT;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        // A single mode with id 6.
        modes.add(new ListValueItem(6, App.getInstance().getString(ResourceIds4.plantModeName)));
        return modes;
    }


    @Override
    public Class getPageClass() {
        return ActivityTabBase.class;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        return null;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getStringRes(ResourceIds4.plantLightName);
    }

    @Override
    public boolean isOnline() {
        // Reported offline unconditionally, whereas the magnetic and table-lamp types return true.
        return false;
    }

    /**
     * Any call ends in AbstractMethodError, so the state refresh path cannot be used for this
     * type.
     */
    protected void refresh() {
        throw new AbstractMethodError();
    }
}
