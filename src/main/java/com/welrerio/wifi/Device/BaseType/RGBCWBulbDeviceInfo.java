/*
 * Translates colour, brightness and warm/cool white requests into a device state for bulbs that
 * have both RGB and white channels. It handles two layouts: a DeviceState2StandardLamp, which
 * keeps hue, saturation and value in its colour-temp, red-level and green-level fields and white
 * output in its blue-level and white-level fields, and a plain DeviceState with raw red, green,
 * blue, white and brightness bytes. Each setter rewrites one channel set and zeroes the others,
 * then calls refresh, which derives power from the written values. The getters read the same
 * fields back, and getStatusModeType combines the state code with the white readings to choose
 * CCT, RGB or dynamic display.
 */
package com.welrerio.wifi.Device.BaseType;

import android.graphics.Color;
import android.util.Log;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;
import com.welrerio.wifi.StringIds;

import app.util.ColorUtils;

public abstract class RGBCWBulbDeviceInfo extends BaseDeviceInfo {
    public RGBCWBulbDeviceInfo(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public String getFullBrightnessText() {
        // With no device state the label is the fixed text Offline instead of a percentage.
        if (this.deviceState == null) {
            return "Offline";
        }
        switch (getStatusModeType()) {
            case StatusModeType_RGB:
                // ColorUtils rates the colour returned by getColor, and its 0..1 result is scaled
                // to a rounded percentage.
                float colorBrightness = ColorUtils.getColorBrightness(getColor());
                return App.getInstance().getString(StringIds.brightnessPrefix) + Math.round(colorBrightness * 100.0f) + "%";
            case StatusModeType_CCT:
                int cool;
                int warm;
                DeviceState deviceState = this.deviceState;
                // For the standard lamp, cool is the blue-level share of the white level, and warm
                // is what remains of the white level on a 0..255 scale. Example: blue level 33 and
                // white level 58 give cool ceil(84.15*0.58)=49 and warm (int)(147.9-49)=98, so the
                // text shows round(147/255*100)=58%.
                if (deviceState instanceof DeviceState2StandardLamp) {
                    DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
                    cool = getBrightness();
                    warm = (int) (((deviceState2StandardLamp.getWhiteLevel() * 255) / 100.0d) - cool);
                } else {
                    // The legacy layout keeps warm in the white byte and cool in the brightness
                    // byte; masking with 0xff turns the signed bytes back into 0..255, so a stored
                    // -56 reads as 200.
                    warm = deviceState.white.byteValue() & 0xff;
                    cool = this.deviceState.brightness.byteValue() & 0xff;
                }
                // Both parts are on a 0..255 scale, so in the legacy layout their sum can pass
                // 255: warm 200 and cool 100 give 118%.
                float brightness = (warm + cool) / 255.0f;
                Log.e("getBrightness", "warm = " + warm + ",cool = " + cool + ",brightness = " + brightness);
                return App.getInstance().getString(StringIds.brightnessPrefix) + Math.round(brightness * 100.0f) + "%";
            // Any other mode, such as dynamic, yields an empty string.
            default:
                return "";
        }
    }

    @Override
    public int getColor() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        if (deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            // Saturation and value are stored as 0..100 percentages and are scaled back to 0..1
            // for HSVToColor; hue stays in degrees.
            return Color.HSVToColor(new float[]{deviceState2StandardLamp.getColorTemp(), (float) (deviceState2StandardLamp.getRedLevel() / 100.0d), (float) (deviceState2StandardLamp.getGreenLevel() / 100.0d)});
        }
        return Color.rgb(deviceState.red.byteValue() & 0xff, deviceState.green.byteValue() & 0xff, deviceState.blue.byteValue() & 0xff);
    }

    @Override
    public int getBrightness() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        if (deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            // Cool output is the white level (percent of 255) times the blue level's share,
            // rounded up: blue 100 and white 50 give ceil(255*0.5)=128.
            return (int) Math.ceil(((((deviceState2StandardLamp.getBlueLevel() * 255) / 100.0d) * deviceState2StandardLamp.getWhiteLevel()) / 100.0d) * 1.0d);
        }
        return deviceState.brightness.byteValue() & 0xff;
    }

    @Override
    public void setWhiteLevels(int warm, int cool) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        if (deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            // Hue, saturation and value are cleared in this branch, so getColor returns black and
            // refresh judges power by the white level alone.
            deviceState2StandardLamp.setSceneIndex(97);
            int total = cool + warm;
            // The blue level records cool's share of the total, and the white level records the
            // total as a percent of 255: warm 100 and cool 50 give blue round(33.3)=33 and white
            // (int)58.8=58. With both inputs zero the float division gives NaN, which Math.round
            // maps to 0.
            deviceState2StandardLamp.setBlueLevel(Math.round((cool * 1.0f) / total * 100.0f));
            deviceState2StandardLamp.setWhiteLevel((int) ((total / 255.0d) * 100.0d));
            deviceState2StandardLamp.setEffectMode(15);
            deviceState2StandardLamp.setColorTemp(0);
            deviceState2StandardLamp.setRedLevel(0);
            deviceState2StandardLamp.setGreenLevel(0);
        } else {
            deviceState.mode = (byte) 97;
            deviceState.red = (byte) 0;
            deviceState.green = (byte) 0;
            deviceState.blue = (byte) 0;
            // The byte casts keep only the low 8 bits, so inputs are expected in 0..255; an input
            // of 256 would be stored as 0.
            deviceState.white = (byte) warm;
            deviceState.brightness = (byte) cool;
        }
        // refresh has to run after the fields are written, because it decides power from them.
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
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Hue is truncated to whole degrees, and saturation and value to whole percent, so
            // getColor can return a slightly different colour than was set.
            deviceState2StandardLamp.setColorTemp((int) hsv[0]);
            deviceState2StandardLamp.setRedLevel((int) (hsv[1] * 100.0f));
            deviceState2StandardLamp.setGreenLevel((int) (hsv[2] * 100.0f));
            deviceState2StandardLamp.setSceneIndex(97);
            deviceState2StandardLamp.setEffectMode(240);
            // Clearing the blue and white levels makes getBrightness and getWhiteLevel read 0, so
            // with scene index 97 getStatusModeType reports RGB rather than CCT.
            deviceState2StandardLamp.setBlueLevel(0);
            deviceState2StandardLamp.setWhiteLevel(0);
        } else {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            deviceState.mode = (byte) 97;
            deviceState.red = (byte) red;
            deviceState.green = (byte) green;
            deviceState.blue = (byte) blue;
            deviceState.white = (byte) 0;
            // Zeroing the white and brightness bytes removes both white readings, which is what
            // makes the mode read as RGB.
            deviceState.brightness = (byte) 0;
        }
        refresh();
    }

    @Override
    public void setBrightness(int brightness) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        if (deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            deviceState2StandardLamp.setSceneIndex(97);
            // Blue level 100 puts the whole white level into cool output. Brightness 128 stores
            // white level (int)50.2=50, which getBrightness reads back as ceil(127.5)=128 and
            // getWhiteLevel as (int)-0.5=0.
            deviceState2StandardLamp.setBlueLevel(100);
            deviceState2StandardLamp.setWhiteLevel((int) ((brightness / 255.0d) * 100.0d));
            deviceState2StandardLamp.setColorTemp(0);
            deviceState2StandardLamp.setRedLevel(0);
            deviceState2StandardLamp.setGreenLevel(0);
            deviceState2StandardLamp.setEffectMode(15);
        } else {
            deviceState.mode = (byte) 97;
            // Only the brightness byte carries the value here, so colour and warm white are
            // switched off.
            deviceState.brightness = (byte) brightness;
            deviceState.red = (byte) 0;
            deviceState.green = (byte) 0;
            deviceState.blue = (byte) 0;
            deviceState.white = (byte) 0;
        }
        refresh();
    }

    @Override
    public int getStateCode() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        // For the standard lamp the scene index serves as the state code; every setter in this
        // class writes 97 there.
        return deviceState instanceof DeviceState2StandardLamp ? ((DeviceState2StandardLamp) deviceState).getSceneIndex() : super.getStateCode();
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        if (this.deviceState == null) {
            return BaseDeviceInfo.StatusModeType.StatusModeType_NONE;
        }
        // Codes 97, 98, 99, -95 and -94 count as non-dynamic. Among them, any warm or cool reading
        // above zero selects CCT, and otherwise RGB is chosen. Every other code is Dynamic.
        return (getStateCode() == 97 || getStateCode() == 98 || getStateCode() == 99 || getStateCode() == -95 || getStateCode() == -94) ? (getWhiteLevel() > 0 || getBrightness() > 0) ? BaseDeviceInfo.StatusModeType.StatusModeType_CCT : BaseDeviceInfo.StatusModeType.StatusModeType_RGB : BaseDeviceInfo.StatusModeType.StatusModeType_Dynamic;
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
            // Blue level 0 sends the whole white level to warm output, so getBrightness reads 0
            // and getWhiteLevel returns the white level scaled back to 0..255.
            deviceState2StandardLamp.setEffectMode(15);
            deviceState2StandardLamp.setBlueLevel(0);
            deviceState2StandardLamp.setWhiteLevel((int) ((white / 255.0d) * 100.0d));
            deviceState2StandardLamp.setColorTemp(0);
            deviceState2StandardLamp.setRedLevel(0);
            deviceState2StandardLamp.setGreenLevel(0);
        } else {
            deviceState.mode = (byte) 97;
            // Unlike setBrightness, this legacy branch leaves the red, green and blue bytes as
            // they were.
            deviceState.white = (byte) white;
            deviceState.brightness = (byte) 0;
        }
        refresh();
    }

    @Override
    protected void refresh() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        // When the power state is persistent, the written channels neither switch the lamp on nor
        // switch it off.
        if (isStatePersistent()) {
            return;
        }
        DeviceState currentState = this.deviceState;
        if (currentState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            // The lamp counts as off only when the HSV value (green level) and the white level are
            // both zero; hue and saturation alone do not light it.
            setPowerState((deviceState2StandardLamp.getGreenLevel() == 0 && deviceState2StandardLamp.getWhiteLevel() == 0) ? false : true);
            return;
        }
        // In the legacy layout, any nonzero colour, white or brightness byte keeps the lamp on.
        setPowerState((currentState.red.byteValue() == 0 && this.deviceState.green.byteValue() == 0 && this.deviceState.blue.byteValue() == 0 && this.deviceState.white.byteValue() == 0 && this.deviceState.brightness.byteValue() == 0) ? false : true);
    }

    @Override
    public int getWhiteLevel() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        if (deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp deviceState2StandardLamp = (DeviceState2StandardLamp) deviceState;
            int brightness = getBrightness();
            // Warm output is the total white (percent of 255) minus the cool part from
            // getBrightness; the int cast truncates toward zero, so a small negative remainder
            // such as -0.5 becomes 0.
            return (int) (((deviceState2StandardLamp.getWhiteLevel() * 255) / 100.0d) - brightness);
        }
        return deviceState.white.byteValue() & 0xff;
    }
}
