/*
 * Builds, for every device, a scene payload from ProtocolCommands.buildSceneCommand with fade-in,
 * hold and fade-out durations and a maximum brightness. The device doesn't affect the bytes, but
 * each item gets its own call.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class CommandPackageQuad extends CommandPackage {

    public CommandPackageQuad(ArrayList<BaseDeviceInfo> devices, int fadeInDuration, int holdDuration, int fadeOutDuration, int maxBrightness) {
        _deviceCommandItems = new ArrayList<CommandItem>();
        for (BaseDeviceInfo device : devices) {
            CommandItem commandItem = new CommandItem();
            commandItem.device = device;
            commandItem.data = buildCommand(fadeInDuration, holdDuration, fadeOutDuration, maxBrightness);
            _deviceCommandItems.add(commandItem);
        }
    }

    private byte[] buildCommand(int fadeInDuration, int holdDuration, int fadeOutDuration, int maxBrightness) {
        return ProtocolCommands.buildSceneCommand(fadeInDuration, holdDuration, fadeOutDuration, maxBrightness);
    }

}
