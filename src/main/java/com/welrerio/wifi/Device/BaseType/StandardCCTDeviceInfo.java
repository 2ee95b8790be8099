/*
 * Models a two-channel white light whose state keeps a white byte as the percentage share of the
 * second channel and a brightness byte as the overall level in percent of 255. The getters split
 * that total back into two 0–255 channel values. The setters solve the same formulas for white
 * while holding brightness fixed, so setBrightness and setWhiteValue both move the one white
 * field, and each shifts the other channel.
 */
package com.welrerio.wifi.Device.BaseType;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.ResourceIds4;

public abstract class StandardCCTDeviceInfo extends BaseDeviceInfo {
    public StandardCCTDeviceInfo(DeviceInfo d) {
        super(d);
    }

    @Override
    public String getFullBrightnessText() {
        if (this.deviceState == null) {
            return "Offline";
        }
        float d = this.deviceState.brightness.byteValue() & 255;
        // d is a float, so a brightness of 80 is shown with a decimal, as 80.0%.
        return App.getInstance().getString(ResourceIds4.brightness_label) + d + "%";
    }

    @Override
    public int getBrightness() {
        if (this.deviceState == null) {
            return 0;
        }
        // With white 40 and brightness 50 this gives 0.4 * 255 * 0.5 = 51, truncated to int.
        return (int) ((this.deviceState.white.byteValue() & 255) / 100.0f * 255.0f * ((this.deviceState.brightness.byteValue() & 255) / 100.0f));
    }

    @Override
    public void setBrightness(int brightness) {
        if (this.deviceState == null) {
            return;
        }
        float d = this.deviceState.brightness.byteValue() & 255;
        // Inverse of getBrightness at the current brightness: with brightness 50, a value of 51
        // gives 51 / 127.5 * 100 = 40.
        this.deviceState.white = (byte) (int) ((brightness / (255.0f * (d / 100.0f))) * 100.0f);
    }

    @Override
    public void setWhiteLevels(int whiteValue, int white2) {
        if (this.deviceState == null) {
            return;
        }
        // white holds the share of the second value in percent, brightness the sum in percent of 255
        this.deviceState.white = (byte) ((whiteValue + white2) == 0 ? 0 : white2 * 100 / (whiteValue + white2));
        // e.g. inputs 76 and 51 sum to 127, giving white 51 * 100 / 127 = 40 and brightness 12700
        // / 255 = 49 by integer division.
        this.deviceState.brightness = (byte) (((whiteValue + white2) * 100) / 255);
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        if (this.deviceState == null) {
            return BaseDeviceInfo.StatusModeType.StatusModeType_NONE;
        }
        return BaseDeviceInfo.StatusModeType.StatusModeType_CCT;
    }

    @Override
    public void setWhiteValue(int value) {
        if (this.deviceState == null) {
            return;
        }
        float d = this.deviceState.brightness.byteValue() & 255;
        // Inverse of getWhiteLevel: with brightness 50, a value of 76 gives (1 - 76 / 127.5) * 100
        // = 40.4, stored as 40.
        this.deviceState.white = (byte) ((1.0f - (value / (255.0f * (d / 100.0f)))) * 100.0f);
    }

    @Override
    public int getWhiteLevel() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        float d = this.deviceState.brightness.byteValue() & 255;
        // The remaining share: white 40 and brightness 50 give 0.6 * 255 * 0.5 = 76.5, truncated
        // to 76. This and getBrightness add up to about the total level.
        return (int) (((100.0f - (deviceState.white.byteValue() & 255)) / 100.0f) * 255.0f * (d / 100.0f));
    }
}
