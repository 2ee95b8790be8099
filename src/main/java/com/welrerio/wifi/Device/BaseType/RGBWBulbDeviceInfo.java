/*
 * Models a bulb whose state holds separate red, green, blue and white bytes, turning the colour,
 * white and brightness setters into writes of those bytes on the shared deviceState. Every setter
 * returns at once when deviceState is null and marks the state with mode 97. Subclasses supply
 * refresh and isStatePersistent, which decide how the power flag follows the written values.
 */
package com.welrerio.wifi.Device.BaseType;

import android.graphics.Color;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.ResourceIds4;

import app.util.ColorUtils;

public abstract class RGBWBulbDeviceInfo extends BaseDeviceInfo {
    public RGBWBulbDeviceInfo(DeviceInfo d) {
        super(d);
    }

    @Override
    public String getFullBrightnessText() {
        if (this.deviceState == null) {
            return "Offline";
        }
        int whiteLevel = getWhiteLevel();
        // White wins when it is lit: a white byte of 128 gives 128 / 255 = 0.502, shown as 50%.
        // Only at white 0 is the figure taken from the RGB colour.
        float brightness = whiteLevel > 0 ? whiteLevel / 255.0f : ColorUtils.brightnessOf(getColor());
        return App.getInstance().getString(ResourceIds4.brightness_label) + Math.round(brightness * 100.0f) + "%";
    }

    @Override
    public int getColor() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        // The & 255 undoes the sign of the stored byte, so a channel written as 200 and held as
        // -56 reads back as 200.
        return Color.rgb(deviceState.red.byteValue() & 255, this.deviceState.green.byteValue() & 255, this.deviceState.blue.byteValue() & 255);
    }

    @Override
    public void setBrightness(int brightness) {
        if (this.deviceState == null) {
            return;
        }
        this.deviceState.mode = (byte) 97;
        // Brightness becomes a grey of equal channels, e.g. 128 gives rgb(128,128,128). setColor
        // also clears white, so getWhiteLevel is 0 afterwards and the text falls back to the
        // colour.
        setColor(Color.rgb(brightness, brightness, brightness));
        refresh();
    }

    @Override
    public void setWhiteLevels(int whiteValue, int white2) {
        if (this.deviceState == null) {
            return;
        }
        this.deviceState.mode = (byte) 97;
        // share of the first value, mapped onto a colour temperature of 2000K to 9000K
        setColor(ColorUtils.kelvinToColor((int) ColorUtils.mapRange(0.0f, 1.0f, 2000.0f, 9000.0f, (whiteValue * 1.0f) / (whiteValue + white2))));
        refresh();
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        if (this.deviceState == null) {
            return BaseDeviceInfo.StatusModeType.StatusModeType_NONE;
        }
        // Any code other than 97, 98 or 99 counts as a dynamic mode. Within those, a lit white
        // channel outranks the colour.
        if (getStateCode() != 97 && getStateCode() != 98 && getStateCode() != 99) {
            return BaseDeviceInfo.StatusModeType.StatusModeType_Dynamic;
        }
        return getWhiteLevel() > 0 ? BaseDeviceInfo.StatusModeType.StatusModeType_Warm : BaseDeviceInfo.StatusModeType.StatusModeType_RGB;
    }

    @Override
    public void setColor(int color) {
        if (this.deviceState == null) {
            return;
        }
        this.deviceState.mode = (byte) 97;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        this.deviceState.red = (byte) r;
        this.deviceState.green = (byte) g;
        this.deviceState.blue = (byte) b;
        // Clearing white keeps the colour and the white channel from both being active.
        this.deviceState.white = (byte) 0;
        this.deviceState.brightness = (byte) 0;
        if (isStatePersistent()) {
            // Only persistent-state devices take their power flag from here; all three channels at
            // 0 turns the device off.
            setPowerState((r == 0 && g == 0 && b == 0) ? false : true);
        }
    }

    @Override
    public void setWhiteValue(int value) {
        if (this.deviceState == null) {
            return;
        }
        this.deviceState.mode = (byte) 97;
        // Only white is written; red, green and blue keep their previous values.
        this.deviceState.white = (byte) value;
        this.deviceState.brightness = (byte) 0;
        if (isStatePersistent()) {
            setPowerState(value > 0);
        }
    }

    @Override
    public int getWhiteLevel() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        return deviceState.white.byteValue() & 255;
    }
}
