/*
 * Produces one command item per device in the list, each holding timer-group bytes from
 * ProtocolCommands.buildTimerGroupCommand, so CommandPackage carries the same payload once per
 * target device.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class ListCommandBuilder extends CommandPackage {
    public ListCommandBuilder(ArrayList<BaseDeviceInfo> devices, ArrayList timers) {
        this._deviceCommandItems = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            CommandPackage.CommandItem item = new CommandPackage.CommandItem();
            item.device = device;
            item.data = buildCommand(timers, device);
            this._deviceCommandItems.add(item);
        }
    }

    /**
     * The device is not read, so every item gets equal bytes.
     */
    private byte[] buildCommand(ArrayList timers, BaseDeviceInfo device) {
        return ProtocolCommands.buildTimerGroupCommand(timers);
    }
}
