/*
 * Describes a multi-mode device directly on BaseDeviceInfo and also marks it with the Readiness
 * interface. Its names and description text are looked up from string resources, its other answers
 * are constants, and its control page is ActivityTabForRGB. It reports itself both disabled and
 * offline, and refresh throws AbstractMethodError, so no device state flows through this class.
 */
package com.welrerio.wifi.Device.Type;

import app.device.ChristmasCapable;
import app.device.Readiness;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

public class SprayLight_0x1B extends BaseDeviceInfo implements ChristmasCapable, Readiness {
    public SprayLight_0x1B(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getModelName() {
        return App.getStringRes(ResourceIds4.sprayLightName);
    }

    @Override
    public int getProtocolType() {
        // Protocol number 27, which is 0x1B in hex.
        return 27;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.sprayLightIcon;
    }

    @Override
    public int getSupportedFlags() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        // Reported as disabled unconditionally.
        return false;
    }

    @Override
    protected String getDescriptionText() {
        // A fixed resource string, not a text built from device state as in the multi-channel
        // switch types.
        return App.getStringRes(ResourceIds4.sprayLightDescription);
    }

    @Override
    public int getMaxChannels() {
        // At most six channels.
        return 6;
    }

    @Override
    public StatusModeType getStatusModeType() {
        return StatusModeType.StatusModeType_NONE;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        // Two modes, ids 2 and 5, listed in that order.
        modes.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.sprayFirstModeName)));
        modes.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.spraySecondModeName)));
        return modes;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        // Null, not an empty list.
        return null;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getStringRes(ResourceIds4.sprayLightName);
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    protected void refresh() {
        // Throws AbstractMethodError whenever invoked.
        throw new AbstractMethodError();
    }
}
