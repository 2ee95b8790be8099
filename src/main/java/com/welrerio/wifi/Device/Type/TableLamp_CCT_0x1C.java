/*
 * Describes a colour-temperature lamp on StandardCCTDeviceInfo, answering the description queries
 * with resource strings and constants. Like Magnetic_CCT_0x16, it opens ActivityTabForBulb. It
 * differs from that type in its base class, candle type, protocol, channel limit and mode id. It
 * reports itself online unconditionally, and its refresh throws AbstractMethodError.
 */
package com.welrerio.wifi.Device.Type;

import app.device.ColorTempCapable;
import app.device.CctCapable;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.StandardCCTDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

public class TableLamp_CCT_0x1C extends StandardCCTDeviceInfo implements CctCapable, ColorTempCapable {
    public TableLamp_CCT_0x1C(DeviceInfo sLDeviceInfo) {
        super(sLDeviceInfo);
    }
    @Override
    public CandleSupportedType getSupportedType() {
        // The only type in this set that reports the CCT candle variant.
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_CCT;
    }

    @Override
    public String getModelName() {
        return App.getStringRes(ResourceIds4.tableLampName);
    }

    @Override
    public int getProtocolType() {
        // Protocol number 28, which is 0x1C in hex.
        return 28;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.tableLampIcon;
    }

    @Override
    public int getSupportedFlags() {
        // The same single-bit value, 1 << 29, as Magnetic_CCT_0x16.
        return 536870912;
    }

    @Override
    public int getMaxChannels() {
        return 6;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        // Uses the same CCT mode name as Magnetic_CCT_0x16, but with mode id 10 instead of 4.
        modes.add(new ListValueItem(10, App.getInstance().getString(ResourceIds4.cctModeName)));
        return modes;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForBulb.class;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        return null;
    }

    @Override
    public String getDeviceTypeName() {
        // Reuses tableLampName, so the model name and the type name are the same string.
        return App.getStringRes(ResourceIds4.tableLampName);
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    protected void refresh() {
        throw new AbstractMethodError();
    }
}
