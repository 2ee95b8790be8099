/*
 * Models a single-channel dimmable device on top of BaseDeviceInfo. It keeps one 0..255 level,
 * either in the red byte of a plain state or, for a DeviceState2StandardLamp, as blue and white
 * percentages. setWhiteLevels and setColor both funnel into setBrightness, which writes the state
 * and then calls refresh. getBrightness and getWhiteLevel read the same fields back, and getColor
 * is a constant.
 */
package com.welrerio.wifi.Device.BaseType;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;
import com.welrerio.wifi.ResourceIds4;

import app.util.ColorUtils;

public abstract class BrightnessDeviceInfo extends BaseDeviceInfo {
    public BrightnessDeviceInfo(DeviceInfo device) {
        super(device);
    }

    @Override
    public String getFullBrightnessText() {
        // Scales the 0..255 level to a percentage, e.g. 128 / 255 * 100 = 50.2, shown as 50%.
        return App.getInstance().getString(ResourceIds4.brightnessLabel) + Math.round((((getBrightness() / 255f)) * 100)) + "%";
    }

    @Override
    public int getColor() {
        return -1;
    }

    @Override
    public int getBrightness() {

        if (this.deviceState == null) return 0;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;

            // The blue percentage of 255 is multiplied by the white percentage and rounded up,
            // e.g. blue 100 and white 50 give 127.5, read as 128.
            return (int) Math.ceil(((((lampState.getBlueLevel() * 255) / 100d) * lampState.getWhiteLevel()) / 100d));
        } else {
            return this.deviceState.red & 0xFF;
        }
    }

    @Override
    public void setWhiteLevels(int warmValue, int coolValue) {
        // This works out to warm plus cool, e.g. 100 and 50 give 150. Sums above 255 are capped
        // at 255 before the byte cast.
        int avg = Math.min(Math.round((warmValue + coolValue) / 255f * 255), 255);
        setBrightness((byte) avg);
        refresh();
    }


    @Override
    public void setColor(int color) {
        if (this.deviceState == null) return;
        float freshBrightness = ColorUtils.getBrightness(color);
        // The colour's brightness goes where getBrightness reads it back.
        int bondedBrightness = Math.round(freshBrightness * 255);
        setBrightness(bondedBrightness);
    }

    @Override
    public void setBrightness(int brightness) {
        if (this.deviceState == null) return;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            // All of the level in the blue share, as a percentage of 0..255 (setWhiteLevels
            // passes it as a signed byte).
            lampState.setBlueLevel(100);
            // Masking turns a negative byte back into 0..255, e.g. (byte) 200 is -56 and becomes
            // 200 again, giving (int) 78.4 = 78 percent.
            lampState.setWhiteLevel((int) (((brightness & 0xFF) / 255.0) * 100));
        } else {
            // Plain states keep the level in the red byte, and getBrightness masks it on the way
            // back.
            this.deviceState.red = (byte) brightness;
        }

        refresh();
    }

    @Override
    public StatusModeType getStatusModeType() {
        return StatusModeType.StatusModeType_Cool;
    }

    @Override
    public int getWhiteLevel() {
        if (this.deviceState == null) return 0;
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            DeviceState2StandardLamp lampState = (DeviceState2StandardLamp) this.deviceState;
            int a = getBrightness();//0->255
            // This is the white level's share of 255 minus the blue-weighted brightness. After
            // setBrightness (blue 100) it comes to about zero, e.g. white 50 gives 127.5 - 128,
            // truncated to 0.
            float b = lampState.getWhiteLevel() * 255 / 100f;
            int s = (int) (b - a);

            return s;
        } else {
            return this.deviceState.red & 0xFF;
        }

    }
}
