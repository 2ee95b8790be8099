/*
 * Describes a dimmable bulb type, protocol 33, by fixed answers: no supported flags, two channels,
 * not persistent, reported online, one mode with value 7 and the DIM candle type. Its refresh
 * derives the power state from the red byte of the shared state, so whenever refresh runs the
 * device shows on while that byte is non-zero.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.BrightnessDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

import app.device.DimCapable;

public class Bulb_Dim_0x21 extends BrightnessDeviceInfo implements DimCapable {
    @Override
    public int getSupportedFlags() {
        return 0;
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
    public int getProtocolType() {
        return 33;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_bulb);
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_bulb_dim);
    }

    @Override
    public ArrayList getModeList() {
        ArrayList<ListValueItem> list = new ArrayList<>();
        list.add(new ListValueItem(7, App.getInstance().getString(ResourceIds4.mode_item_7)));
        return list;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForBulb.class;
    }

    @Override
    public ArrayList getItems(boolean isHistory) {
        // Returns null rather than a list; callers must handle that.
        return null;
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_DIM;
    }

    public Bulb_Dim_0x21(DeviceInfo d) {
        super(d);
    }

    @Override
    protected void refresh() {
        if (this.deviceState == null) {
            return;
        }
        // isStatePersistent is false here, so this branch always runs unless a subclass overrides
        // it.
        if (!isStatePersistent()) {
            // The & 255 reads the byte unsigned, so a stored level of 200 (held as -56) still
            // counts as on, while 0 turns it off.
            setPowerState((this.deviceState.red.byteValue() & 255) > 0);
        }
    }
}
