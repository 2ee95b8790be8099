/*
 * Presents a switch device with up to four named channels whose on/off states are read from
 * different fields of the shared deviceState. Channel 1 goes through the inherited state flag,
 * while channels 2 to 4 compare switchState, switchStateAlt and red with the code 35. The setters
 * use only the first flag: syncChannelStates changes the power state, and setChannelStates writes
 * 35 or 36 into mode. getChannelCount2 reports a single channel.
 */
package com.welrerio.wifi.Device.BaseType;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.ResourceIds4;

public abstract class SwitchDeviceInfo extends BaseDeviceInfo {
    public SwitchDeviceInfo(DeviceInfo d) {
        super(d);
    }

    public String getChannel1Name() {
        return App.getInstance().getString(ResourceIds4.switch_title);
    }

    public boolean isChannel1On() {
        return isStateFlagSet();
    }

    public boolean isChannel2On() {
        return this.deviceState.switchState == 35;
    }

    public boolean isChannel3On() {
        return this.deviceState.switchStateAlt.byteValue() == 35;
    }

    /**
     * Channel 4 is held in the red field of the state.
     */
    public boolean isChannel4On() {
        return this.deviceState.red.byteValue() == 35;
    }

    public void syncChannelStates(boolean isOn, boolean unused1, boolean unused2, boolean unused3) {
        // Only the first flag is used; the power state is set through the base class rather than
        // through mode.
        setPowerState(isOn);
    }

    public void setChannelStates(boolean isOn, boolean unused1, boolean unused2, boolean unused3) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        // On writes 35 and off writes 36; the other three flags have no effect.
        deviceState.mode = isOn ? (byte) 35 : (byte) 36;
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getDescriptionText() {
        // Reads the same state flag as isChannel1On, so the text and the power check always agree.
        return !isStateFlagSet() ? App.getInstance().getString(ResourceIds4.switch_state_off) : App.getInstance().getString(ResourceIds4.switch_state_on);
    }

    public int getChannelCount2() {
        return 1;
    }

    public String getChannel2Name() {
        return App.getInstance().getString(ResourceIds4.switch_label_a);
    }

    public String getChannel3Name() {
        return App.getInstance().getString(ResourceIds4.switch_label_b);
    }

    public String getChannel4Name() {
        return App.getInstance().getString(ResourceIds4.switch_label_c);
    }
}
