/*
 * Describes a brightness-only device on top of BrightnessDeviceInfo, with fixed protocol, flags,
 * mode list and resource strings. Its refresh derives the power state from the fourth byte of the
 * inherited deviceState and passes the result to setPowerState. Because refresh returns early
 * while deviceState is null, it only has an effect once a state has been received.
 */
package com.welrerio.wifi.Device.Type;

import app.device.DimCapable;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.BrightnessDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

public class Magnetic_Dim_0x17 extends BrightnessDeviceInfo implements DimCapable {

    public Magnetic_Dim_0x17(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_DIM;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.magneticModelName);
    }

    @Override
    public int getProtocolType() {
        // Protocol number 23, which is 0x17 in hex.
        return 23;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.magneticIcon;
    }

    @Override
    public int getSupportedFlags() {
        return 0;
    }

    @Override
    public int getMaxChannels() {
        return 2;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        // A single dimming mode with id 7.
        modes.add(new ListValueItem(7, App.getInstance().getString(ResourceIds4.dimModeName)));
        return modes;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForBulb.class;
    }

    @Override
    protected void refresh() {
        // No state has been received yet, so the power state is left as it is.
        if (this.deviceState == null) {
            return;
        }
        // isStatePersistent returns false in this class, so unless a subclass overrides it, this
        // branch runs whenever state exists.
        if (!isStatePersistent()) {
            // Masking with 255 reads the byte as unsigned, so -1 becomes 255 and counts as on, and
            // only 0 means off. Without the mask, byte values 128 to 255 would be negative and
            // would read as off.
            setPowerState((this.deviceState.state4.byteValue() & 255) > 0);
        }
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.magneticDimTypeName);
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        return null;
    }

    @Override
    public boolean isOnline() {
        return true;
    }
}
