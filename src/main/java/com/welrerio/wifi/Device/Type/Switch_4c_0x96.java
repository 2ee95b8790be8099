/*
 * Four-channel switch on Switch_1C_0x93 that maps each channel to one byte of the inherited
 * deviceState, state1 to state4, with 35 meaning on and 36 off. The four channel reads feed
 * getDescriptionText, setChannelStates writes all four bytes, and syncChannelStates sets a single
 * power flag from the channel flags. State methods return false, do nothing or report Offline
 * while deviceState is null.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.ResourceIds4;

public class Switch_4c_0x96 extends Switch_1C_0x93 {
    public Switch_4c_0x96(DeviceInfo sLDeviceInfo) {
        super(sLDeviceInfo);
    }

    @Override
    public boolean isChannel1On() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return false;
        }
        // Only exactly 35 reads as on, and the same test is used for state2 to state4.
        return deviceState.state1.byteValue() == 35;
    }

    @Override
    public boolean isChannel2On() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return false;
        }
        return deviceState.state2 == 35;
    }

    @Override
    public boolean isChannel3On() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return false;
        }
        return deviceState.state3.byteValue() == 35;
    }

    @Override
    public boolean isChannel4On() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return false;
        }
        return deviceState.state4.byteValue() == 35;
    }

    @Override
    public void setChannelStates(boolean channel1On, boolean channel2On, boolean channel3On, boolean channel4On) {
        if (this.deviceState == null) {
            return;
        }
        // 35 = channel on, 36 = channel off
        this.deviceState.state1 = channel1On ? (byte) 35 : (byte) 36;
        this.deviceState.state2 = channel2On ? 35 : 36;
        this.deviceState.state3 = channel3On ? (byte) 35 : (byte) 36;
        // Unlike Switch_2c_0x95, all four arguments are written, so state3 and state4 change here
        // too.
        this.deviceState.state4 = channel4On ? (byte) 35 : (byte) 36;
    }

    @Override
    public void syncChannelStates(boolean channel1On, boolean channel2On, boolean channel3On, boolean channel4On) {
        if (this.deviceState == null) {
            return;
        }
        // Power is on if any channel is on: only channel 3 true still gives on, and all four false
        // gives off.
        setPowerState(channel1On || channel2On || channel3On || channel4On);
    }

    @Override
    public int getProtocolType() {
        // Protocol number 150, which is 0x96 in hex.
        return 150;
    }

    @Override
    public String getDescriptionText() {
        if (this.deviceState == null) {
            return "Offline";
        }
        // Until isStateFlagSet reports true, the unset-status string is shown instead of the
        // channel states.
        if (!isStateFlagSet()) {
            return App.getInstance().getString(ResourceIds4.switchUnsetStatus);
        }
        // Builds a label plus on or off text for channels 1 to 4, separated by single spaces. For
        // example, channels 1 and 4 on give channel1Label onLabel, channel2Label offLabel,
        // channel3Label offLabel, channel4Label onLabel.
        return App.getInstance().getString(ResourceIds4.channel1Label) + App.getInstance().getString(isChannel1On() ? ResourceIds4.onLabel : ResourceIds4.offLabel) + " " + App.getInstance().getString(ResourceIds4.channel2Label) + App.getInstance().getString(isChannel2On() ? ResourceIds4.onLabel : ResourceIds4.offLabel) + " " + App.getInstance().getString(ResourceIds4.channel3Label) + App.getInstance().getString(isChannel3On() ? ResourceIds4.onLabel : ResourceIds4.offLabel) + " " + App.getInstance().getString(ResourceIds4.channel4Label) + App.getInstance().getString(isChannel4On() ? ResourceIds4.onLabel : ResourceIds4.offLabel);
    }

    @Override
    public int getMaxChannels() {
        return 4;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.switch4cTypeName);
    }

    @Override
    public int getChannelCount2() {
        // Four channels, matching getMaxChannels.
        return 4;
    }

    protected void refresh() {
        throw new AbstractMethodError();
    }
}
