/*
 * Describes a Christmas light type, protocol 16, directly on BaseDeviceInfo with fixed answers:
 * one channel, no flags, not persistent, not online, not enabled, no tab items and a status mode
 * without brightness. It offers four modes, including value 1001 beside the small numbers the bulb
 * types use. Because refresh throws, nothing that calls refresh may run on this type or its 0x1A
 * subclass.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

import app.device.ChristmasCapable;
import app.device.Readiness;

public class ChristmasLight_0x10 extends BaseDeviceInfo implements ChristmasCapable, Readiness {
    public ChristmasLight_0x10(DeviceInfo d) {
        super(d);
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getProtocolType() {
        return 16;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.christmas_light;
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
    public String getModelName() {
        return App.getStringRes(ResourceIds4.model_christmas_light);
    }

    @Override
    public String getDeviceTypeName() {
        return App.getStringRes(ResourceIds4.model_christmas_light);
    }

    @Override
    public ArrayList getModeList() {
        // A fresh list on each call, in the order 2, 1001, 5, 6.
        ArrayList<ListValueItem> list = new ArrayList<>();
        list.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_item_2)));
        list.add(new ListValueItem(1001, App.getInstance().getString(ResourceIds4.mode_item_1001)));
        list.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_item_5)));
        list.add(new ListValueItem(6, App.getInstance().getString(ResourceIds4.mode_item_6)));
        return list;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean isHistory) {
        return null;
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        // Returned even when deviceState is null, unlike the bulb bases, which report NONE in that
        // case.
        return BaseDeviceInfo.StatusModeType.StatusModeType_NONE_NO_BRIGHT;
    }

    // refreshing is not implemented for this device type
    protected void refresh() {
        // AbstractMethodError is an Error, not an Exception, so catch (Exception) blocks around a
        // refresh call will not stop it.
        throw new AbstractMethodError();
    }
}
