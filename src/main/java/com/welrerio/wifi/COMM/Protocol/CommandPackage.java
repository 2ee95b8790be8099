/*
 * Holds a list of per-device command payloads. Each CommandItem pairs a device with the bytes
 * meant for it, and subclasses fill _deviceCommandItems in their constructors.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class CommandPackage {
    public ArrayList<CommandItem> _deviceCommandItems = new ArrayList<>();

    /**
     * Returns the list itself, not a copy, so changes made by callers show up in this package.
     */
    public ArrayList<CommandItem> getDeviceCommandItems() {
        return this._deviceCommandItems;
    }

    public static class CommandItem {
        public BaseDeviceInfo device;
        public byte[] data;

        public CommandItem() {
        }

        public CommandItem(BaseDeviceInfo device, byte[] data) {
            this.device = device;
            this.data = data;
        }
    }
}
