/*
 * Builds one item per device, each with a ColorCommands.buildRgbCommand payload whose three colour
 * bytes carry the channel, the clamped duration and value.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import app.user.DurationFormatter;

import java.util.ArrayList;

public class CommandPackageBrightness extends CommandPackage {
    public CommandPackageBrightness(ArrayList<BaseDeviceInfo> devices, int channel, float duration, int value) {
        _deviceCommandItems = new ArrayList<CommandItem>();
        for (BaseDeviceInfo device : devices) {
            CommandItem commandItem = new CommandItem();
            commandItem.device = device;
            // The float duration is truncated toward zero, then passed through
            // DurationFormatter.clamp with bounds 1 and 31.
            commandItem.data = ColorCommands.buildRgbCommand(channel, DurationFormatter.clamp((int) duration, 1, 31), value);
            _deviceCommandItems.add(commandItem);
        }
    }
}
