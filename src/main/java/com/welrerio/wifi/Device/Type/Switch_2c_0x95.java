/*
 * Two-channel switch on top of Switch_1C_0x93 that reads and writes per-channel bytes in the
 * inherited deviceState, where 35 marks a channel on and 36 off. setChannelStates writes state1
 * and state2, and syncChannelStates folds the channel flags into one power flag.
 * getDescriptionText builds a status line from the two channel reads. Each state method returns
 * false, does nothing or reports Offline while deviceState is null.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.ResourceIds4;

public class Switch_2c_0x95 extends Switch_1C_0x93 {
    public Switch_2c_0x95(DeviceInfo sLDeviceInfo) {
        super(sLDeviceInfo);
    }

    @Override
    public boolean isChannel1On() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return false;
        }
        // Only the exact value 35 counts as on; 36 or any other byte reads as off.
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

    /**
     * Only the first two channels exist here; channel3On and channel4On are ignored and state3 and state4 stay
     * untouched.
     */
    @Override
    public void setChannelStates(boolean channel1On, boolean channel2On, boolean channel3On, boolean channel4On) {
        if (this.deviceState == null) {
            return;
        }
        // 35 = channel on, 36 = channel off
        this.deviceState.state1 = channel1On ? (byte) 35 : (byte) 36;
        this.deviceState.state2 = channel2On ? 35 : 36;
    }

    /**
     * Power is on if either channel is on; channel3On and channel4On are ignored.
     */
    @Override
    public void syncChannelStates(boolean channel1On, boolean channel2On, boolean channel3On, boolean channel4On) {
        if (this.deviceState == null) {
            return;
        }
        // For example, channel1On false and channel2On true gives power on, and both false gives
        // power off.
        setPowerState(channel1On || channel2On);
    }

    @Override
    public int getProtocolType() {
        return 149;
    }

    @Override
    public String getDescriptionText() {
        if (this.deviceState == null) {
            // Literal text, not a resource string.
            return "Offline";
        }
        // While isStateFlagSet is false, the unset-status string replaces the channel summary.
        if (!isStateFlagSet()) {
            return App.getInstance().getString(ResourceIds4.switchUnsetStatus);
        }
        // For example, channel 1 on and channel 2 off gives channel1Label, onLabel, a space,
        // channel2Label and offLabel, joined with no other separator.
        return App.getInstance().getString(ResourceIds4.channel1Label) + App.getInstance().getString(isChannel1On() ? ResourceIds4.onLabel : ResourceIds4.offLabel) + " " + App.getInstance().getString(ResourceIds4.channel2Label) + App.getInstance().getString(isChannel2On() ? ResourceIds4.onLabel : ResourceIds4.offLabel);
    }

    @Override
    public int getMaxChannels() {
        // Still 4 as in the parent, while getChannelCount2 reports 2.
        return 4;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.switch2cTypeName);
    }

    @Override
    public int getChannelCount2() {
        return 2;
    }

    protected void refresh() {
        throw new AbstractMethodError();
    }
}
