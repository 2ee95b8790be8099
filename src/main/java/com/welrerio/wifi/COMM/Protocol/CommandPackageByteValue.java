/*
 * Builds, for every device, a 3-byte payload: opcode 116, the low byte of extra, and a
 * ProtocolCommands checksum at index 2.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class CommandPackageByteValue extends CommandPackage {
    public CommandPackageByteValue(ArrayList<BaseDeviceInfo> devices, int extra) {
        _deviceCommandItems = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            CommandItem commandItem = new CommandItem();
            commandItem.device = device;
            commandItem.data = buildCommand(extra, device);
            _deviceCommandItems.add(commandItem);
        }
    }

    /**
     * The bytes don't depend on device, but each call allocates a new array, so no two items share
     * storage.
     */
    private byte[] buildCommand(int extra, BaseDeviceInfo device) {
        byte[] data = new byte[3];
        data[0] = 116;
        data[1] = (byte) extra;
        data[2] = ProtocolCommands.computeChecksum(data, 2);
        return data;
    }
}
