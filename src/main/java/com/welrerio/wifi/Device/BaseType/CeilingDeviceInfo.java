/*
 * Models a ceiling light that keeps its warm level in red and its cool level in green, plus power
 * and run flag bytes that take 0x23 or 0x24. Setters write a channel and then call refresh, which
 * decides whether the light is on. Through setPowerState, refresh also recomputes both flags from
 * the current levels and getExtraFlags(). isCctMode and getDescriptionText read powerFlag back.
 */
package com.welrerio.wifi.Device.BaseType;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.ResourceIds4;

public abstract class CeilingDeviceInfo extends BaseDeviceInfo {

    public CeilingDeviceInfo(DeviceInfo device) {
        super(device);
    }

    @Override
    public int getBrightness() {
        if (this.deviceState == null) return 0;
        return this.deviceState.green & 0xFF;
    }

    @Override
    public void setBrightness(int brightness) {
        if (this.deviceState == null) return;
        this.deviceState.green = (byte) brightness;

        refresh();
    }

    @Override
    public String getDescriptionText() {
        String format = App.getStringRes(ResourceIds4.whiteLevelsFormat);
        if (isCctMode()) {
            // Integer percentages of 255, e.g. red 128 gives 128 * 100 / 255 = 50%. Outside CCT
            // mode both placeholders show 0%.
            return format.replace("{WW}", (getWhiteLevel() * 100 / 0xff) + "%").replace("{CW}", (getBrightness() * 100 / 0xff) + "%");
        } else {
            return format.replace("{WW}", "0%").replace("{CW}", "0%");
        }
    }

    @Override
    public void setPowerState(boolean state) {
        if (this.deviceState == null) return;
        // The base power change runs first, then the flags are set. powerFlag is 0x23 only while
        // on with a non-zero warm or cool level; runFlag is 0x23 only while on with
        // getExtraFlags() above zero.
        super.setPowerState(state);
        if (state) {
            this.deviceState.powerFlag = (getWhiteLevel() > 0 || getBrightness() > 0) ? ((byte) 0x23) : (byte) 0x24;
            this.deviceState.runFlag = (getExtraFlags() > 0) ? ((byte) 0x23) : (byte) 0x24;
        } else {
            this.deviceState.powerFlag = (byte) 0x24;
            this.deviceState.runFlag = (byte) 0x24;
        }
    }

    @Override
    public StatusModeType getStatusModeType() {
        return StatusModeType.StatusModeType_CCT;
    }

    @Override
    public void setWhiteValue(int whiteValue) {
        if (this.deviceState == null) return;
        this.deviceState.red = (byte) whiteValue;
        refresh();
    }

    @Override
    protected void refresh() {
        if (this.deviceState == null) return;
        if ((this.deviceState.red & 0xFF) <= 0 && (this.deviceState.green & 0xFF) <= 0) {
            // With both white levels at zero, the light still stays on if runFlag is 0x23 and blue
            // is non-zero. Otherwise it is switched off.
            if (!(this.deviceState.runFlag == ((byte) 0x23) && (this.deviceState.blue & 0xFF) > 0)) {
                setPowerState(false);
                return;
            }
        }
        setPowerState(true);
    }

    @Override
    public int getWhiteLevel() {
        if (this.deviceState == null) return 0;
        return this.deviceState.red & 0xFF;
    }

    public boolean isCctMode() {
        if (this.deviceState == null) return false;
        // True only when powerFlag is 0x23, which setPowerState sets while the light is on with
        // some white level.
        if (this.deviceState.powerFlag != ((byte) 0x23)) {
            return false;
        }
        return true;
    }
}
