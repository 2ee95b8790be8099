/*
 * Models an RGBCW floor lamp on the RGBCW bulb base with fixed flags, modes and five channels.
 * Several answers depend on the LED version: enabled by default above 3, tabs chosen by whether it
 * is at least 5, power tracking once the state is not persistent from 7, and customisation from
 * 11. Candle support covers both RGB and CCT.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBCWBulbDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

import app.device.ColorTempCapable;
import app.device.CctCapable;
import app.device.Readiness;

public class FloorLamp_RGBCW_0x0E extends RGBCWBulbDeviceInfo implements CctCapable, Readiness, ColorTempCapable {
    public FloorLamp_RGBCW_0x0E(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public boolean isEnabledByDefault() {
        // Versions 0 to 3 start disabled and 4 and up start enabled.
        return getLedVersion() > 3;
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_RGB_CCT;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_floor_lamp);
    }

    @Override
    public int getProtocolType() {
        return 14;
    }

    @Override
    public boolean isStatePersistent() {
        // From version 7 up the state is not persistent, which the base class uses to decide power
        // handling.
        return getLedVersion() < 7;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.res_floor_lamp;
    }

    @Override
    public int getSupportedFlags() {
        // Same flag value as the RGBCW controller reports for wiring type 7.
        return 1006632960;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getMaxChannels() {
        return 5;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        // Same three options, in the same order, as the RGBCW controller offers for wirings 5 to
        // 7.
        modes.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_option_2)));
        modes.add(new ListValueItem(4, App.getInstance().getString(ResourceIds4.mode_option_4)));
        modes.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_option_5)));
        return modes;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        // mixedKinds and the version check are passed straight to DeviceFactory, which builds the
        // whole tab list.
        return DeviceFactory.getSecondaryTabs(mixedKinds, isVersionAtLeast5());
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_floor_lamp_rgbcw);
    }

    @Override
    public boolean isCustomized() {
        return isVersionAtLeast11();
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
