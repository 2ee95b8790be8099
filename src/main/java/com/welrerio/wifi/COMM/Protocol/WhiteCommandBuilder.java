/*
 * Builds per-device white-level commands: each device's type selects a ProtocolCommands builder
 * for the split colour channels and level. Every device gets an item, even when its data is null.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class WhiteCommandBuilder extends CommandPackage {
    public WhiteCommandBuilder(ArrayList<BaseDeviceInfo> devices, int color, int level) {
        this._deviceCommandItems = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            CommandPackage.CommandItem item = new CommandPackage.CommandItem();
            item.device = device;
            item.data = buildCommand(color, level, device);
            this._deviceCommandItems.add(item);
        }
    }

    // Returns null for device types that have no such command.
    private byte[] buildCommand(int color, int level, BaseDeviceInfo device) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int moduleType = device.getDeviceType();
        if (moduleType == 68 || moduleType == 84) {
            // Only this format and the custom one receive level; the fixed-timer format drops it.
            return ProtocolCommands.buildConditionalCommand(red, green, blue, level, false);
        }
        if (BaseDeviceInfo.isRgbOnlyType(moduleType) || moduleType == 37) {
            return ProtocolCommands.buildFixedTimerCommand(red, green, blue, false);
        }
        if (moduleType == 51 || moduleType == 8) {
            return ProtocolCommands.buildCustomCommand(red, green, blue, level, false);
        }
        // Types 51 and 8 above, and types 4, 6 and 72 here, all use the same custom call with
        // identical arguments.
        switch (moduleType) {
            case 4:
                return ProtocolCommands.buildCustomCommand(red, green, blue, level, false);
            case 6:
            case 72:
                return ProtocolCommands.buildCustomCommand(red, green, blue, level, false);
            default:
                // An unmatched type still gets its item added in the constructor, with data left
                // null.
                return null;
        }
    }
}
