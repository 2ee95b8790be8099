/*
 * Builds one 13-byte colour-settings payload per device from two flags, a mode, two ARGB colours,
 * a speed and an option, ending in a ProtocolCommands checksum at index 12. The bytes are the same
 * for every device.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class CommandPackageColorSettings extends CommandPackage {

    public CommandPackageColorSettings(ArrayList<BaseDeviceInfo> devices, boolean changeMode, boolean colorPlaying,
                                       int targetMode, int white, int color, int speed, int option) {
        _deviceCommandItems = new ArrayList<CommandItem>();
        for (BaseDeviceInfo device : devices) {
            CommandItem commandItem = new CommandItem();
            commandItem.device = device;
            commandItem.data = buildCommand(changeMode, colorPlaying, targetMode, white, color, speed, option, device);

            _deviceCommandItems.add(commandItem);
        }
    }

    private byte[] buildCommand(boolean changeMode, boolean colorPlaying, int targetMode, int white, int color, int speed, int option, BaseDeviceInfo device) {
        byte[] data = new byte[13];

        data[0] = 115;
        data[1] = (byte) (changeMode ? 1 : 0);
        // colorPlaying selects 38 ('&') when true and 39 ('\'') when false.
        data[2] = (byte) (colorPlaying ? '&' : '\'');
        data[3] = (byte) targetMode;
        // white and color are ARGB ints, and only their red, green and blue bytes are sent; e.g.
        // 0xFF102030 gives 0x10, 0x20, 0x30.
        data[4] = (byte) Color.red(white);
        data[5] = (byte) Color.green(white);
        data[6] = (byte) Color.blue(white);
        data[7] = (byte) Color.red(color);
        data[8] = (byte) Color.green(color);
        data[9] = (byte) Color.blue(color);

        // speed, option and targetMode keep only their low 8 bits.
        data[10] = (byte) speed;
        data[11] = (byte) option;
        data[12] = ProtocolCommands.computeChecksum(data, 12);

        return data;
    }
}
