/*
 * Maps colour and brightness requests onto a symphony-lamp state in one of two layouts.
 * DeviceState2SymphonyLamp keeps hue in its mode field, saturation and value as 0..100 in its
 * colour-temp and brightness fields, and the state code in its music-mode field. A plain
 * DeviceState keeps raw RGB bytes, with the state code spread over its speed and mode bytes. White
 * and brightness requests become colours routed through setColor, which also decides power from
 * whether the colour is black.
 */
package com.welrerio.wifi.Device.BaseType;

import android.graphics.Color;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2SymphonyLamp;
import com.welrerio.wifi.StringIds;

import util.HexUtils;
import app.util.ColorUtils;

public abstract class RGBSymphonyDeviceInfo extends BaseDeviceInfo {
    public RGBSymphonyDeviceInfo(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public String getFullBrightnessText() {
        if (this.deviceState == null) {
            return "Offline";
        }
        // The percentage is ColorUtils' rating of the current colour, rounded to a whole number.
        return App.getInstance().getString(StringIds.brightnessPrefix) + String.valueOf(Math.round(ColorUtils.getColorBrightness(getColor()) * 100.0f)) + "%";
    }

    @Override
    public int getColor() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        if (deviceState instanceof DeviceState2SymphonyLamp) {
            DeviceState2SymphonyLamp deviceState2SymphonyLamp = (DeviceState2SymphonyLamp) deviceState;
            // The field names do not describe their content here: mode holds hue in degrees,
            // colour temp holds the saturation percentage and brightness holds the value
            // percentage, matching what setColor writes.
            return Color.HSVToColor(new float[]{deviceState2SymphonyLamp.getMode(), (float) (deviceState2SymphonyLamp.getColorTemp() / 100.0d), (float) (deviceState2SymphonyLamp.getBrightness() / 100.0d)});
        }
        return Color.rgb(deviceState.red.byteValue() & 0xff, deviceState.green.byteValue() & 0xff, deviceState.blue.byteValue() & 0xff);
    }

    @Override
    public void setWhiteLevels(int warm, int cool) {
        if (this.deviceState == null) {
            return;
        }
        // Both layouts are first put into state code 97: the symphony lamp through its music-mode
        // field, and the plain state through mode 0 and speed 97.
        if (this.deviceState instanceof DeviceState2SymphonyLamp) {
            ((DeviceState2SymphonyLamp) this.deviceState).setMusicMode(97);
        } else {
            DeviceState deviceState = this.deviceState;
            deviceState.mode = (byte) 0;
            deviceState.speed = 97;
        }
        // White levels are approximated by an RGB color on a 2000K-9000K scale
        setColor(ColorUtils.temperatureToColor((int) ColorUtils.mapRange(0.0f, 1.0f, 2000.0f, 9000.0f, (warm * 1.0f) / (warm + cool))));
    }

    @Override
    public void setColor(int color) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        boolean powerOn = true;
        // Black is decided from the requested colour, and it is the only case that powers the lamp
        // off.
        boolean isBlack = red == 0 && green == 0 && blue == 0;
        if (deviceState instanceof DeviceState2SymphonyLamp) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            DeviceState2SymphonyLamp deviceState2SymphonyLamp = (DeviceState2SymphonyLamp) this.deviceState;
            deviceState2SymphonyLamp.setMode((int) hsv[0]);
            // Hue is cut to whole degrees, and saturation and value to whole percent, before the
            // state code and speed fields are set.
            deviceState2SymphonyLamp.setColorTemp((int) (hsv[1] * 100.0f));
            deviceState2SymphonyLamp.setBrightness((int) (hsv[2] * 100.0f));
            deviceState2SymphonyLamp.setMusicMode(97);
            deviceState2SymphonyLamp.setSpeed(240);
        } else {
            // The plain layout stores mode 0 and speed 97, the byte pair that getStateCode
            // combines into the state code.
            deviceState.mode = (byte) 0;
            deviceState.speed = 97;
            deviceState.red = (byte) red;
            deviceState.green = (byte) green;
            deviceState.blue = (byte) blue;
        }
        // With a persistent power state the colour is stored, but power is left unchanged.
        if (isStatePersistent()) {
            return;
        }
        if (isBlack) {
            powerOn = false;
        }
        setPowerState(powerOn);
    }

    @Override
    public void setBrightness(int brightness) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        if (deviceState instanceof DeviceState2SymphonyLamp) {
            ((DeviceState2SymphonyLamp) deviceState).setMusicMode(97);
        } else {
            deviceState.mode = (byte) 0;
            deviceState.speed = 97;
        }
        // Brightness becomes a grey with all channels equal; 0 gives black, which turns the lamp
        // off.
        setColor(Color.rgb(brightness, brightness, brightness));
    }

    @Override
    public int getStateCode() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        // For the plain layout the state code is HexUtils' combination of the speed byte (first)
        // and the mode byte (second), not the mode byte alone.
        return deviceState instanceof DeviceState2SymphonyLamp ? ((DeviceState2SymphonyLamp) deviceState).getMusicMode() : HexUtils.bytesToInt(new byte[]{(byte) deviceState.speed, deviceState.mode});
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        if (this.deviceState == null) {
            return BaseDeviceInfo.StatusModeType.StatusModeType_NONE;
        }
        // Only codes 97, 98 and 99 count as colour mode here; the negative codes accepted by the
        // standard-lamp classes are not.
        return (getStateCode() == 97 || getStateCode() == 98 || getStateCode() == 99) ? BaseDeviceInfo.StatusModeType.StatusModeType_RGB : BaseDeviceInfo.StatusModeType.StatusModeType_Dynamic;
    }
}
