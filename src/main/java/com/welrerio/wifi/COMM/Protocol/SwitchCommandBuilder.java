/*
 * Builds one command item per listed device, each with the bytes from
 * ProtocolCommands.buildChannelPowerCommand for the given channel and on/off flag.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class SwitchCommandBuilder extends CommandPackage {
    public SwitchCommandBuilder(ArrayList<BaseDeviceInfo> devices, int channel, boolean power) {
        this._deviceCommandItems = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            CommandPackage.CommandItem item = new CommandPackage.CommandItem();
            item.device = device;
            item.data = buildCommand(channel, power);
            this._deviceCommandItems.add(item);
        }
    }

    /**
     * The output depends only on channel and power, so all items carry equal payloads.
     */
    private byte[] buildCommand(int channel, boolean power) {
        return ProtocolCommands.buildChannelPowerCommand(channel, power);
    }
}
