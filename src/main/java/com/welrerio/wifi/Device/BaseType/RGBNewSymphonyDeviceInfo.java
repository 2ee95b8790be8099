/*
 * Reads and writes fields of a plain DeviceState where the mode byte holds 97, 37 or 98, the
 * values tested by isStaticMode, isSceneMode and isMusicMode. Other bytes are reused for scene
 * parameters, a flag bit and a two-byte mode number. None of these setters refresh or change the
 * power state; they only edit the shared deviceState. getFullBrightnessText turns the mode byte
 * into a label and falls back to the base class text.
 */
package com.welrerio.wifi.Device.BaseType;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.StringIds;

import util.HexUtils;

import app.device.ExtendedDevice;

public abstract class RGBNewSymphonyDeviceInfo extends BaseDeviceInfo implements ExtendedDevice {
    public RGBNewSymphonyDeviceInfo(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    public boolean isSceneMode() {
        DeviceState deviceState = this.deviceState;
        // Masking with 0xff compares the unsigned byte value; for codes below 128, such as 37,
        // this equals the signed value.
        return deviceState != null && (deviceState.mode.byteValue() & 0xff) == 37;
    }

    public boolean isMusicMode() {
        DeviceState deviceState = this.deviceState;
        return deviceState != null && (deviceState.mode.byteValue() & 0xff) == 98;
    }

    public boolean isStaticMode() {
        DeviceState deviceState = this.deviceState;
        return deviceState != null && (deviceState.mode.byteValue() & 0xff) == 97;
    }

    public void setSceneParams(int speed, int red, int paramH) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        // Scene parameters share bytes with other modes: the red byte carries the second argument,
        // and getRed returns it.
        deviceState.mode = (byte) 37;
        deviceState.speed = (byte) speed;
        deviceState.paramH = (byte) paramH;
        deviceState.red = (byte) red;
    }

    public void setFlagBit(boolean flag) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        if (flag) {
            // Setting the flag stores Byte.MIN_VALUE (0x80) in the white byte; isFlagSet treats
            // any nonzero white byte as set.
            deviceState.white = Byte.MIN_VALUE;
        } else {
            deviceState.white = (byte) 0;
        }
    }

    public void setStaticMode() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        deviceState.mode = (byte) 97;
    }

    @Override
    public String getFullBrightnessText() {
        DeviceState deviceState = this.deviceState;
        if (deviceState != null) {
            // All codes tested here are below 128, so comparing the signed byteValue matches the
            // unsigned code. Any other mode, or a null state, falls back to the base text.
            if (deviceState.mode.byteValue() == 97) {
                return App.getInstance().getString(StringIds.staticModeLabel);
            }
            if (this.deviceState.mode.byteValue() == 37) {
                return App.getInstance().getString(StringIds.sceneModeLabel);
            }
            if (this.deviceState.mode.byteValue() == 96) {
                return App.getInstance().getString(StringIds.mode96Label);
            }
            if (this.deviceState.mode.byteValue() == 36) {
                return App.getInstance().getString(StringIds.mode36Label);
            }
            if (this.deviceState.mode.byteValue() == 98) {
                return App.getInstance().getString(StringIds.musicModeLabel);
            }
        }
        return super.getFullBrightnessText();
    }

    @Override
    public int getMode() {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return 0;
        }
        // The extra byte is passed first and the brightness byte second, the same order in which
        // setMode stores the bytes it gets from intToBytes.
        return HexUtils.bytesToInt(new byte[]{deviceState.extra, deviceState.brightness});
    }

    @Override
    public void setMode(int mode) {
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return;
        }
        // Only indices 0 and 1 of the HexUtils result are used: index 0 goes to extra and index 1
        // to brightness.
        byte[] modeBytes = HexUtils.intToBytes(mode);
        deviceState.brightness = modeBytes[1];
        deviceState.extra = modeBytes[0];
    }

    public int getRed() {
        // There is no null check here or in getSpeed and getParamH, so the device state must be
        // present before they are called; the 0xff mask gives 0..255.
        return this.deviceState.red.byteValue() & 0xff;
    }

    public int getSpeed() {
        return this.deviceState.speed & 0xff;
    }

    public int getParamH() {
        return this.deviceState.paramH.byteValue() & 0xff;
    }

    public boolean isFlagSet() {
        DeviceState deviceState = this.deviceState;
        return deviceState != null && deviceState.white.byteValue() != 0;
    }
}
