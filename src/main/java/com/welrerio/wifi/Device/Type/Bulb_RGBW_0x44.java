/*
 * Describes an RGBW bulb type, protocol 68, on top of RGBWBulbDeviceInfo. State counts as
 * persistent below LED version 10, and the type is enabled by default above LED version 7, so
 * versions 8 and 9 are both. Its refresh fills in the power state for non-persistent devices,
 * where the parent setters leave it alone.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBWBulbDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

import app.device.Readiness;
import app.device.ColorTempCapable;

public class Bulb_RGBW_0x44 extends RGBWBulbDeviceInfo implements Readiness, ColorTempCapable {
    @Override
    public int getSupportedFlags() {
        return 402653184;
    }

    @Override
    public int getMaxChannels() {
        return 2;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.bulb;
    }

    @Override
    public boolean isStatePersistent() {
        return getLedVersion() < 10;
    }

    @Override
    public int getProtocolType() {
        return 68;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isEnabledByDefault() {
        return getLedVersion() > 7;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_bulb);
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_bulb_rgbw);
    }

    @Override
    public ArrayList getModeList() {
        ArrayList<ListValueItem> list = new ArrayList<>();
        list.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_item_2)));
        list.add(new ListValueItem(3, App.getInstance().getString(ResourceIds4.mode_item_3)));
        list.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_item_5)));
        return list;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean isHistory) {
        // Extended tab set from DeviceFactory, with the version-5 check passed through.
        return DeviceFactory.getExtendedTabs(isHistory, true, isVersionAtLeast5());
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    public Bulb_RGBW_0x44(DeviceInfo d) {
        super(d);
    }

    @Override
    protected void refresh() {
        if (this.deviceState == null) {
            return;
        }
        // Only non-persistent devices need this. The parent setColor and setWhiteValue update
        // power only when the state is persistent, so the two paths never both set it.
        if (!isStatePersistent()) {
            // Off only when red, green, blue and white are all 0. Comparing the signed byte with 0
            // needs no & 255, since zero has no sign.
            setPowerState((this.deviceState.red.byteValue() == 0 && this.deviceState.green.byteValue() == 0 && this.deviceState.blue.byteValue() == 0 && this.deviceState.white.byteValue() == 0) ? false : true);
        }
    }
}
