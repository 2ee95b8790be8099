/*
 * Keeps the RGB and white channels of a lamp independent, so setting one leaves the other as it
 * was. Colour and white writes go either to a DeviceState2StandardLamp, whose HSV percentages sit
 * in its colour-temp, red-level and green-level fields and whose white output is its white level,
 * or to the raw bytes of a plain DeviceState. In the plain layout an extra byte records which
 * channel was last written. Every setter ends in refresh, which turns power off only when both
 * channels are dark, unless the power state is persistent.
 */
package com.welrerio.wifi.Device.BaseType;

import android.graphics.Color;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;

import app.util.ColorUtils;

public abstract class RGBWBothDeviceInfo extends BaseDeviceInfo {
    public RGBWBothDeviceInfo(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public String getFullBrightnessText() {
        if (this.deviceState == null) {
            return "Offline";
        }
        // The label shows both channels: colour as ColorUtils' rating of getColor, and white as
        // getWhiteLevel over 255, so a white level of 128 shows W: 50%.
        return "RGB: " + Math.round(ColorUtils.getColorBrightness(getColor()) * 100.0f) + "%, W: " + Math.round((getWhiteLevel() / 255.0f) * 100.0f) + "%";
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
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        // The warm share of warm plus cool picks a colour temperature shown through the RGB
        // channel only; the white channel keeps its value. For example, warm 30 and cool 10 give
        // 0.75.
        deviceState.mode = (byte) 97;
        // White levels are approximated by an RGB color on a 2000K-9000K scale
        setColor(ColorUtils.temperatureToColor((int) ColorUtils.mapRange(0.0f, 1.0f, 2000.0f, 9000.0f, (warm * 1.0f) / (warm + cool))));
        refresh();
    }

    @Override
    public void setColor(int color) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        if (deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            deviceState2StandardLamp.setSceneIndex(97);
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            deviceState2StandardLamp.setColorTemp((int) hsv[0]);
            deviceState2StandardLamp.setRedLevel((int) (hsv[1] * 100.0f));
            deviceState2StandardLamp.setGreenLevel((int) (hsv[2] * 100.0f));
            deviceState2StandardLamp.setSceneIndex(97);
            // The effect code depends on the other channel: 90 when the white level is nonzero and
            // 240 when it is zero. setWhiteValue mirrors this with 90 and 15.
            if (deviceState2StandardLamp.getWhiteLevel() != 0) {
                deviceState2StandardLamp.setEffectMode(90);
            } else {
                deviceState2StandardLamp.setEffectMode(240);
            }
        } else {
            // The plain layout leaves the white byte alone and writes -16 to the extra byte;
            // setWhiteValue writes 15 there instead.
            deviceState.mode = (byte) 97;
            int red = Color.red(color);
            int blue = Color.blue(color);
            this.deviceState.red = (byte) red;
            this.deviceState.green = (byte) Color.green(color);
            this.deviceState.blue = (byte) blue;
            this.deviceState.extra = (byte) -16;
        }
        refresh();
    }

    @Override
    public void setBrightness(int brightness) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        deviceState.mode = (byte) 97;
        // Brightness is a grey of equal channels, so 0 blanks only the RGB channel; power goes off
        // only if white is also zero.
        setColor(Color.rgb(brightness, brightness, brightness));
        refresh();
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
        // Codes 97, 98 and 99 give the combined RGB-and-white mode; every other code is dynamic.
        return (getStateCode() == 97 || getStateCode() == 98 || getStateCode() == 99) ? BaseDeviceInfo.StatusModeType.StatusModeType_RGB_W_Both : BaseDeviceInfo.StatusModeType.StatusModeType_Dynamic;
    }

    @Override
    public void setWhiteValue(int white) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        if (deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            deviceState2StandardLamp.setSceneIndex(97);
            // Blue level 0 gives no cool share. The white level holds white as a percent of 255,
            // so 255 stores 100 and 128 stores (int)50.2=50. Hue, saturation and value stay as the
            // colour channel left them.
            deviceState2StandardLamp.setBlueLevel(0);
            deviceState2StandardLamp.setWhiteLevel((int) ((white / 255.0d) * 100.0d));
            if (deviceState2StandardLamp.getGreenLevel() != 0) {
                deviceState2StandardLamp.setEffectMode(90);
            } else {
                deviceState2StandardLamp.setEffectMode(15);
            }
        } else {
            deviceState.mode = (byte) 97;
            deviceState.white = (byte) white;
            deviceState.extra = (byte) 15;
        }
        refresh();
    }

    @Override
    protected void refresh() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        if (isStatePersistent()) {
            return;
        }
        DeviceState currentState = this.deviceState;
        boolean powerOn = true;
        if (currentState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            // The lamp counts as off only when the HSV value (green level) and the white level are
            // both zero.
            if (deviceState2StandardLamp.getGreenLevel() == 0 && deviceState2StandardLamp.getWhiteLevel() == 0) {
                powerOn = false;
            }
            setPowerState(powerOn);
            return;
        }
        // In the plain layout only the colour bytes and the white byte decide power; the
        // brightness byte is not consulted.
        if (currentState.red.byteValue() == 0 && this.deviceState.green.byteValue() == 0 && this.deviceState.blue.byteValue() == 0 && this.deviceState.white.byteValue() == 0) {
            powerOn = false;
        }
        setPowerState(powerOn);
    }

    @Override
    public int getWhiteLevel() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        if (deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            // getBrightness is not overridden in this class, so the inherited BaseDeviceInfo
            // version supplies the amount subtracted from the white level scaled to 0..255.
            int brightness = getBrightness();
            return (int) (((deviceState2StandardLamp.getWhiteLevel() * 255) / 100.0d) - brightness);
        }
        return deviceState.white.byteValue() & 0xff;
    }
}
