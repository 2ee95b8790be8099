/*
 * Turns a packed colour into per-device byte commands held in the CommandPackage item list, one
 * item per device. The colour constructors send each device through buildCommand, which splits the
 * colour into channels, derives a brightness and picks a ProtocolCommands builder from the device
 * type. The speed constructors skip that choice and always use the speed-level command.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA3;

import java.util.ArrayList;

import app.util.ColorUtils;

public class RgbCommandBuilder extends CommandPackage {
    public RgbCommandBuilder(BaseDeviceInfo device, int color) {
        this._deviceCommandItems = new ArrayList<>();
        CommandPackage.CommandItem item = new CommandPackage.CommandItem();
        item.device = device;
        item.data = buildCommand(color, device);
        this._deviceCommandItems.add(item);
    }

    public RgbCommandBuilder(ArrayList<BaseDeviceInfo> devices, int color) {
        this._deviceCommandItems = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            CommandPackage.CommandItem item = new CommandPackage.CommandItem();
            item.device = device;
            item.data = buildCommand(color, device);
            this._deviceCommandItems.add(item);
        }
    }

    // Picks the colour command format that fits the device type.
    private byte[] buildCommand(int color, BaseDeviceInfo device) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int moduleType = device.getDeviceType();
        // The tint is scaled by 255 to give brightness; for example, tint 0.5 gives
        // Math.round(127.5) = 128.
        float tint = ColorUtils.brightnessOf(color);
        int brightness = Math.round(tint * 255);
        // Checks run in order and the first match returns, so a type that matches more than one
        // test keeps the earlier format.
        if (moduleType == 68 || moduleType == 84) {
            return ProtocolCommands.buildConditionalAltCommand(red, green, blue, 0, false);
        }
        if (moduleType == 4) {
            device.isSpecialModel();
            return ProtocolCommands.buildCustomAltCommand(red, green, blue, brightness, false);
        }
        if (BaseDeviceInfo.isRgbOnlyType(moduleType) || moduleType == 37) {
            return ProtocolCommands.buildModeToggleCommand(red, green, blue, false);
        }
        if (moduleType == 51 || moduleType == 8) {
            return ProtocolCommands.buildCustomAltCommand(red, green, blue, 0, false);
        }
        if (BaseDeviceInfo.isWarmCoolType(moduleType)) {
            // Warm/cool lamps get two levels from the tint: tint 0.5 gives cool round(64) = 64 and
            // warm round(63.5) = 64.
            int coolLevel2 = Math.round(tint * 128);
            int warmLevel2 = Math.round(127.0f * tint);
            return ProtocolCommands.buildColorSpeedCommand(coolLevel2, warmLevel2, 0.1f, false);
        }
        if (moduleType == 161) {
            return ProtocolCommands.buildCustomAltCommand(red, green, blue, 0, false);
        }
        if (BaseDeviceInfo.isDimmerType(moduleType)) {
            return ProtocolCommands.buildBrightnessColorCommand(tint, 0.1f, false);
        }
        if (moduleType == 9 || moduleType == 28) {
            int coolLevel3 = Math.round(tint * 128);
            int warmLevel3 = Math.round(127.0f * tint);
            int totalLevel2 = coolLevel3 + warmLevel3;
            // The warm share is a percentage, guarded against dividing by zero when tint is 0;
            // tint 1.0 gives 128 + 127 = 255, and 12700 / 255 = 49 by integer division.
            int ratio11 = totalLevel2 == 0 ? 0 : (warmLevel3 * 100) / totalLevel2;
            int brightness11 = (int) (100.0f * tint);
            return ProtocolCommands.buildWhiteLevelCommand(ratio11, brightness11, 0.1f, false);
        }
        // A throwaway device is built from the type only to test its class; such devices take the
        // speed-level command with a fixed speed of 10.
        if (DeviceFactory.createDevice(moduleType, null) instanceof Ctrl_Mini_RGB_Symphony_new_0xA3) {
            return ProtocolCommands.buildSpeedLevelCommand(true, red, green, blue, 10);
        }
        // Any type not matched above gets the effect command with the computed brightness.
        return ProtocolCommands.buildEffectCommand(red, green, blue, brightness, (byte) 1, false);
    }

    public RgbCommandBuilder(BaseDeviceInfo device, boolean isRgb, int r, int g, int b, int speed) {
        this._deviceCommandItems = new ArrayList<>();
        CommandPackage.CommandItem item = new CommandPackage.CommandItem();
        item.device = device;
        if (isRgb) {
            // Here r is treated as a packed colour and split into channels; in the other branch g
            // and b go in as the first two values, with 0 as the third.
            item.data = ProtocolCommands.buildSpeedLevelCommand(true, Color.red(r), Color.green(r), Color.blue(r), speed);
        } else {
            item.data = ProtocolCommands.buildSpeedLevelCommand(false, g, b, 0, speed);
        }
        this._deviceCommandItems.add(item);
    }

    public RgbCommandBuilder(ArrayList<BaseDeviceInfo> devices, boolean isRgb, int color, int r, int g, int speed) {
        this._deviceCommandItems = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            CommandPackage.CommandItem item = new CommandPackage.CommandItem();
            item.device = device;
            if (isRgb) {
                item.data = ProtocolCommands.buildSpeedLevelCommand(true, Color.red(color), Color.green(color), Color.blue(color), speed);
            } else {
                // As in the single-device form, the colour is split only when isRgb is set;
                // otherwise r and g are sent as raw values.
                item.data = ProtocolCommands.buildSpeedLevelCommand(false, r, g, 0, speed);
            }
            this._deviceCommandItems.add(item);
        }
    }
}
