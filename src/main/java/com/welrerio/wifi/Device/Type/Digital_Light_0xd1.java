/*
 * Exposes a digital light's deviceState bytes through named accessors. red is channel 1, also
 * written by setMode, and green is channel 2, which doubles as saturation and as the brightness
 * text. blue holds a temperature, extraByte picks Fahrenheit when it is 1, and stateCode picks
 * off, on or custom. Getters return 0, 0.0 or Celsius without deviceState, and setters then do
 * nothing. A Calendar set from outside supplies the hour and minute and falls back to the current
 * time.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForDigitalLights;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;
import java.util.Calendar;

public class Digital_Light_0xd1 extends BaseDeviceInfo {
    /**
     * Null until setClock is called, and read only by getHour and getMinute.
     */
    private Calendar clock;

    public Digital_Light_0xd1(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    public int getTemperature() {
        if (this.deviceState == null) {
            return 0;
        }
        // blue is read as a signed byte without masking, giving Celsius from -128 to 127. When
        // extraByte is 1 it is converted to Fahrenheit, so 25 becomes round(25*1.8 + 32) = 77.
        return this.deviceState.extraByte.byteValue() == 1 ? Math.round((this.deviceState.blue.byteValue() * 1.8f) + 32.0f) : this.deviceState.blue.byteValue();
    }

    public String getTemperatureUnit() {
        // Uses the same extraByte test as getTemperature, so the unit symbol always matches the
        // number.
        return this.deviceState == null ? "℃" : this.deviceState.extraByte.byteValue() == 1 ? "℉" : "℃";
    }

    public void setChannel1(int value) {
        if (this.deviceState == null) {
            return;
        }
        this.deviceState.red = (byte) value;
    }

    public void setChannel2(int value) {
        if (this.deviceState == null) {
            return;
        }
        this.deviceState.green = (byte) value;
    }

    public void setUnitFlag(int unitFlag) {
        if (this.deviceState == null) {
            return;
        }
        // Any flag other than 1 is stored as 0, which means Celsius.
        if (unitFlag == 1) {
            this.deviceState.extraByte = (byte) 1;
        } else {
            this.deviceState.extraByte = (byte) 0;
        }
    }

    public float getChannel1Ratio() {
        if (this.deviceState == null) {
            return 0.0f;
        }
        // The mask maps the byte to 0..255 before scaling, so 255 gives 1.0 and 128 gives about
        // 0.502.
        return ((float) (this.deviceState.red.byteValue() & 255)) / 255.0f;
    }

    public int getStateByte() {
        if (this.deviceState == null) {
            return 0;
        }
        // Masked so values above 127 come back positive, which matters for the comparisons in
        // getModeName.
        return this.deviceState.stateCode & 255;
    }

    public float getChannel2Ratio() {
        if (this.deviceState == null) {
            return 0.0f;
        }
        return ((float) (this.deviceState.green.byteValue() & 255)) / 255.0f;
    }

    public int getWhiteValue() {
        if (this.deviceState == null) {
            return 0;
        }
        return this.deviceState.white.byteValue() & 255;
    }

    public int getSpeed() {
        if (this.deviceState == null) {
            return 0;
        }
        return this.deviceState.speed.byteValue() & 255;
    }

    public int getCount() {
        return this.deviceState == null ? 0 : this.deviceState.getCount();
    }

    public int getDelay() {
        return this.deviceState == null ? 0 : this.deviceState.getDelay();
    }

    /**
     * The two values of the 0x31 command: the first goes to channel 1, the second (saturation)
     * to channel 2.
     */
    public void setMode(int mode) {
        setChannel1(mode);
    }

    public void setSaturation(int saturation) {
        setChannel2(saturation);
    }

    public float getSaturation() {
        return getChannel2Ratio();
    }

    /**
     * The device clock from its last clock reply (TimerCommands.getTimerListV58); until one is
     * read, the phone's clock, which the app keeps the device in step with.
     */
    public void setClock(Calendar clock) {
        this.clock = clock;
    }

    public int getHour() {
        // Without a stored clock each call builds a new Calendar, so separate getHour and
        // getMinute calls can see different instants at a minute boundary.
        return (this.clock != null ? this.clock : Calendar.getInstance()).get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return (this.clock != null ? this.clock : Calendar.getInstance()).get(Calendar.MINUTE);
    }

    /**
     * The state byte names the mode as the timer types do: 0 off, 1 on, anything else custom.
     */
    public String getModeName() {
        int state = getStateByte();
        return App.getInstance().getString(state == 0 ? ResourceIds4.timerTypeOff : state == 1 ? ResourceIds4.timerTypeOn : ResourceIds4.timerTypeCustom);
    }

    public void setOnState(int stateCode) {
        if (this.deviceState == null) {
            return;
        }
        this.deviceState.stateCode = (byte) stateCode;
    }

    @Override
    public boolean isValidDevice() {
        return false;
    }

    @Override
    public String getFullBrightnessText() {
        if (this.deviceState == null) {
            return "Offline";
        }
        // The green ratio is shown as a raw float string with no percent sign, so 128 gives
        // "0.5019608".
        return "" + (((float) (this.deviceState.green.byteValue() & 255)) / 255.0f);
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_digital_light);
    }

    @Override
    public int getProtocolType() {
        return 209;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.res_digital_light;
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
        return new ArrayList();
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        return BaseDeviceInfo.StatusModeType.StatusModeType_Warm;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForDigitalLights.class;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        // Returns null instead of a list, so callers must not iterate the result unchecked.
        return null;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_digital_light);
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    // Not implemented for this device type; the base class never calls it.
    protected void refresh() {
        throw new AbstractMethodError();
    }
}
