package com.welrerio.wifi.Device.BaseType;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.ResourceIds4;

/**
 * Switch device whose power follows the state flag rather than any colour channel.
 */
public abstract class SwitchDeviceInfo extends BaseDeviceInfo {
    public SwitchDeviceInfo(DeviceInfo d) {
        super(d);
    }

    public String getTitleText() {
        return App.getInstance().getString(ResourceIds4.switch_title);
    }

    public boolean isPowerOn() {
        return isStateFlagSet();
    }

    /**
     * Each flag counts as on only when its byte equals exactly 35.
     */
    public boolean isFlagAOn() {
        return this.deviceState.switchState == 35;
    }

    public boolean isFlagBOn() {
        return this.deviceState.switchStateAlt.byteValue() == 35;
    }

    /**
     * Flag C is held in the red field of the state.
     */
    public boolean isFlagCOn() {
        return this.deviceState.red.byteValue() == 35;
    }

    /**
     * Only isOn is used, and the other three arguments are ignored.
     */
    public void setPowerOn(boolean isOn, boolean unused1, boolean unused2, boolean unused3) {
        setPowerState(isOn);
    }

    public void setSwitchFlags(boolean isOn, boolean unused1, boolean unused2, boolean unused3) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        // Writes 35 for on and 36 for off into the mode byte. The remaining arguments have no
        // effect.
        deviceState.mode = isOn ? (byte) 35 : (byte) 36;
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getDescriptionText() {
        // Reads the same state flag as isPowerOn, so the text and the power check always agree.
        return !isStateFlagSet() ? App.getInstance().getString(ResourceIds4.switch_state_off) : App.getInstance().getString(ResourceIds4.switch_state_on);
    }

    public int getDefaultValue() {
        return 1;
    }

    public String getLabelA() {
        return App.getInstance().getString(ResourceIds4.switch_label_a);
    }

    public String getLabelB() {
        return App.getInstance().getString(ResourceIds4.switch_label_b);
    }

    public String getLabelC() {
        return App.getInstance().getString(ResourceIds4.switch_label_c);
    }
}
