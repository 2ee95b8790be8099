/*
 * Describes an RGBCW bulb type, protocol 53, and is the parent of the 0x3B bulb and ceiling light
 * types. Several answers depend on the device versions: customisation from version 11, persistent
 * state below LED version 7, default enablement above LED version 3, and a secondary tab set
 * chosen by whether the version is at least 5. The other answers are fixed, including being
 * reported as not online.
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

public class Bulb_RGBCW_R120_0x35 extends RGBCWBulbDeviceInfo implements CctCapable, Readiness, ColorTempCapable {
    @Override
    public boolean isCustomized() {
        return isVersionAtLeast11();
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
        // LED version 5 gives true here and true in isEnabledByDefault; version 8 gives false here
        // but still true there.
        return getLedVersion() < 7;
    }

    @Override
    public int getProtocolType() {
        return 53;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isEnabledByDefault() {
        return getLedVersion() > 3;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_bulb);
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_bulb_rgbcw);
    }

    @Override
    public ArrayList getModeList() {
        ArrayList<ListValueItem> list = new ArrayList<>();
        list.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_item_2)));
        list.add(new ListValueItem(4, App.getInstance().getString(ResourceIds4.mode_item_4)));
        list.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_item_5)));
        return list;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean isHistory) {
        // The tab list is built by DeviceFactory; the boolean picks the variant for version 5 and
        // above.
        return DeviceFactory.getSecondaryTabs(isHistory, isVersionAtLeast5());
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_RGB_CCT;
    }

    @Override
    public int getSupportedFlags() {
        return 1006632960;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    public Bulb_RGBCW_R120_0x35(DeviceInfo d) {
        super(d);
    }
}
