/*
 * Maps colour, brightness and white requests onto the colour channels only. Brightness and white
 * levels are both turned into RGB colours and passed to setColor. setColor writes either the HSV
 * percentage fields of a DeviceState2StandardLamp or the raw RGB bytes of a plain DeviceState,
 * then sets power from whether the colour was black. The status mode is therefore RGB or dynamic,
 * never CCT.
 */
package com.welrerio.wifi.Device.BaseType;

import android.graphics.Color;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.StringIds;

import app.util.ColorUtils;

public abstract class RGBDeviceInfo extends BaseDeviceInfo {
    public RGBDeviceInfo(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public String getFullBrightnessText() {
        if (this.deviceState == null) {
            return "Offline";
        }
        // Brightness is shown as ColorUtils' rating of the current colour, because this class
        // keeps no separate brightness reading.
        return App.getInstance().getString(StringIds.brightnessPrefix) + Math.round(ColorUtils.getColorBrightness(getColor()) * 100.0f) + "%";
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_RGB;
    }

    @Override
    public int getColor() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        if (deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            return Color.HSVToColor(new float[]{deviceState2StandardLamp.getColorTemp(), (float) (deviceState2StandardLamp.getRedLevel() / 100.0d), (float) (deviceState2StandardLamp.getGreenLevel() / 100.0d)});
        }
        return Color.rgb(deviceState.red.byteValue() & 0xff, deviceState.green.byteValue() & 0xff, deviceState.blue.byteValue() & 0xff);
    }

    @Override
    public void setWhiteLevels(int warm, int cool) {
        if (this.deviceState == null) {
            return;
        }
        DeviceState deviceState = this.deviceState;
        // The warm share of the total picks the colour temperature. For example, warm 30 and cool
        // 10 give 0.75, which is mapped onto the 2000..9000 range before being converted to a
        // colour.
        deviceState.mode = (byte) 97;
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
        // Black is judged from the requested colour before any field changes, and it is the only
        // colour that turns the lamp off.
        boolean isBlack = red == 0 && green == 0 && blue == 0;
        DeviceState currentState = this.deviceState;
        if (currentState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) currentState;
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Hue is kept in whole degrees, and saturation and value in whole percent; these are
            // the same fields getColor reads back.
            deviceState2StandardLamp.setColorTemp((int) hsv[0]);
            deviceState2StandardLamp.setRedLevel((int) (hsv[1] * 100.0f));
            deviceState2StandardLamp.setGreenLevel((int) (hsv[2] * 100.0f));
            deviceState2StandardLamp.setSceneIndex(97);
            deviceState2StandardLamp.setEffectMode(240);
            deviceState2StandardLamp.setBlueLevel(0);
            // Zeroing the blue and white levels removes any white output left from an earlier
            // write.
            deviceState2StandardLamp.setWhiteLevel(0);
        } else {
            deviceState.mode = (byte) 97;
            deviceState.red = (byte) red;
            deviceState.green = (byte) green;
            deviceState.blue = (byte) blue;
            deviceState.white = (byte) 0;
            deviceState.brightness = (byte) 0;
        }
        // With a persistent power state the colour is stored, but the lamp is neither switched on
        // nor switched off.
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
        if (this.deviceState == null) {
            return;
        }
        DeviceState deviceState = this.deviceState;
        deviceState.mode = (byte) 97;
        // Brightness becomes a grey with equal channels, so 0 gives black and powers the lamp off,
        // while 255 gives white.
        setColor(Color.rgb(brightness, brightness, brightness));
    }

    @Override
    public int getStateCode() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        return deviceState instanceof DeviceState2StandardLamp ? ((DeviceState2StandardLamp) deviceState).getSceneIndex() : super.getStateCode();
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        if (this.deviceState == null) {
            return BaseDeviceInfo.StatusModeType.StatusModeType_NONE;
        }
        // Only state codes 97, 98, 99, -95 and -94 count as colour mode; all other codes are
        // dynamic.
        if (getStateCode() != 97 && getStateCode() != 98 && getStateCode() != 99 && getStateCode() != -95 && getStateCode() != -94) {
            return BaseDeviceInfo.StatusModeType.StatusModeType_Dynamic;
        }
        return BaseDeviceInfo.StatusModeType.StatusModeType_RGB;
    }
}
