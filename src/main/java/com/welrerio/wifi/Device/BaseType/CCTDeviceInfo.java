/*
 * Models a two-channel warm/cool white device. Plain states hold warm in red and cool in green; a
 * DeviceState2StandardLamp holds the cool share in its blue level and the total in its white
 * level, both as percentages. Each setter writes these fields (for lamps also scene index 0x61 and
 * effect mode 0xf) and ends with refresh, which derives the power state from the new values unless
 * isStatePersistent() holds. getBrightness and getWhiteLevel split the stored values back into
 * cool and warm 0..255 amounts, which getFullBrightnessText adds together.
 */
package com.welrerio.wifi.Device.BaseType;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.ResourceIds4;

import app.util.ColorUtils;

public abstract class CCTDeviceInfo extends BaseDeviceInfo {
    public CCTDeviceInfo(DeviceInfo device) {
        super(device);
    }

    @Override
    public String getFullBrightnessText() {
        // A missing state is shown as the fixed text Offline rather than a percentage.
        if (this.deviceState == null) return "Offline";
        int a = getWhiteLevel();//0->255
        int b = getBrightness();//0->255

        // Warm plus cool over 255: plain bytes warm 100 and cool 50 show as 59%, and for a lamp
        // the two parts add up to about white level * 2.55.
        float v = (a + b) / 255f;
        return App.getInstance().getString(ResourceIds4.brightnessLabel) + Math.round(v * 100) + "%";
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_CCT;
    }

    @Override
    public int getColor() {
        if (this.deviceState == null) return 0;
        return -1;
    }

    @Override
    public int getBrightness() {
        if (this.deviceState == null) return 0;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            return (int) Math.ceil(((((lampState.getBlueLevel() * 255) / 100d) * lampState.getWhiteLevel()) / 100d));
        } else {
            // Plain states hold the cool amount in the green byte.
            return this.deviceState.green & 0xFF;
        }
    }

    @Override
    public void setWhiteLevels(int warmValue, int coolValue) {

        if (this.deviceState == null) return;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            lampState.setSceneIndex(0x61);

            int total = coolValue + warmValue;
            // The cool share of the total as a percentage, e.g. warm 100 and cool 50 give blue
            // round(33.3) = 33 and white (int) 58.8 = 58, which read back as brightness 49 and
            // white level 98. With both inputs zero the float division is NaN and Math.round
            // returns 0.
            lampState.setBlueLevel(Math.round(coolValue * 1.0f / total * 100));
            lampState.setWhiteLevel((int) (total / 255.0 * 100));
            lampState.setEffectMode(0xf);
        } else {
            this.deviceState.mode = (byte) 0x61;
            this.deviceState.red = (byte) warmValue;
            this.deviceState.green = (byte) coolValue;
        }
        refresh();
    }


    @Override
    public void setColor(int color) {
        if (this.deviceState == null) return;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            lampState.setSceneIndex(0x61);
            float freshBrightness = ColorUtils.getBrightness(color);
            // On a lamp the colour's brightness becomes the total, and blue 50 splits it evenly
            // between cool and warm.
            int bondedBrightness = (int) (freshBrightness * 100);
            lampState.setBlueLevel(50);
            lampState.setWhiteLevel(bondedBrightness);
            lampState.setEffectMode(0xf);

        } else {
            float freshBrightness = ColorUtils.getBrightness(color);
            // On a plain state the brightness is split so that full brightness gives warm 128 and
            // cool 127, summing to 255.
            int warmValue = Math.round(freshBrightness * 128);
            int coolValue = Math.round(freshBrightness * 127);
            this.deviceState.mode = (byte) 0x61;
            this.deviceState.red = (byte) warmValue;
            this.deviceState.green = (byte) coolValue;
        }
        refresh();
    }

    @Override
    public void setBrightness(int brightness) {
        if (this.deviceState == null) return;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            lampState.setSceneIndex(0x61);
            lampState.setBlueLevel(100);
            // The value is used as given, without masking; 128 gives (int) 50.2 = 50 percent, all
            // of it in the cool share.
            lampState.setWhiteLevel((int) ((brightness / 255.0) * 100));
            lampState.setEffectMode(0xf);
        } else {
            this.deviceState.mode = (byte) 0x61;
            // Warm is zeroed so the whole level is cool.
            this.deviceState.red = (byte) 0;
            this.deviceState.green = (byte) brightness;
        }
        refresh();
    }

    @Override
    public StatusModeType getStatusModeType() {
        if (this.deviceState == null) {
            return StatusModeType.StatusModeType_NONE;
        } else {
            return StatusModeType.StatusModeType_CCT;
        }
    }

    @Override
    public void setWhiteValue(int whiteValue) {
        if (this.deviceState == null) return;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp ss = (DeviceState2StandardLamp) this.deviceState;

            ss.setSceneIndex(0x61);
            ss.setEffectMode(0xf);

            // Blue 0 puts the whole level in the warm share, so getBrightness reads 0 and
            // getWhiteLevel reads about whiteValue. Colour temperature and the red and green
            // levels are cleared as well.
            ss.setBlueLevel(0);
            ss.setWhiteLevel((int) ((whiteValue / 255.0) * 100));
            ss.setColorTemp(0);
            ss.setRedLevel(0);
            ss.setGreenLevel(0);
        } else {
            this.deviceState.mode = (byte) 0x61;
            this.deviceState.red = (byte) whiteValue;
            this.deviceState.green = (byte) 0;
        }

        refresh();
    }

    @Override
    protected void refresh() {
        if (this.deviceState == null) return;
        // While isStatePersistent() holds, the power state is left untouched.
        if (isStatePersistent()) return;

        if (this.deviceState instanceof DeviceState2StandardLamp) {
            setPowerState(this.deviceState.isPowerOn());
        } else {
            // Plain states count as on when either the warm or the cool byte is non-zero.
            setPowerState(((this.deviceState.red & 0xFF) > 0 || (this.deviceState.green & 0xFF) > 0));
        }

    }

    @Override
    public int getWhiteLevel() {
        if (this.deviceState == null) return 0;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;

            int a = getBrightness();//0->255
            // Total white as 0..255 minus the cool part, e.g. white 58 and brightness 49 give
            // 147.9 - 49, truncated to 98.
            double b = lampState.getWhiteLevel() * 255 / 100.0;
            int s = (int) (b - a);

            return s;
        } else {
            // Plain states hold the warm amount in the red byte.
            return this.deviceState.red & 0xFF;
        }

    }


}
