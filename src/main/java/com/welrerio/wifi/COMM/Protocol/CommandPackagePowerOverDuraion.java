/*
 * Builds per-device power payloads in two forms. The boolean constructor delegates to
 * ProtocolCommands.buildPowerSpeedCommand with false as the last argument. The PowerType
 * constructor reuses ColorCommands.buildColorCommand, using the type's byte as command code and
 * zeros for every colour field.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class CommandPackagePowerOverDuraion extends CommandPackage {

    /**
     * Each constant carries the command code that buildColorCommand writes at data[1].
     */
    public enum PowerType {
        PowerType_PowerON((byte) 0x23),
        PowerType_PowerOFF((byte) 0x24),
        PowerType_PowerSwitch((byte) 0x25);
        byte value;

        PowerType(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    public CommandPackagePowerOverDuraion(ArrayList<BaseDeviceInfo> devices, boolean powerOn, float speed) {
        _deviceCommandItems = new ArrayList<CommandItem>();
        for (BaseDeviceInfo device : devices) {
            CommandItem commandItem = new CommandItem();
            commandItem.device = device;
            commandItem.data = buildPacket(powerOn, speed, device);

            _deviceCommandItems.add(commandItem);
        }
    }

    private byte[] buildPacket(boolean powerOn, float speed, BaseDeviceInfo device) {
        return ProtocolCommands.buildPowerSpeedCommand(powerOn, speed, false);
    }

    public CommandPackagePowerOverDuraion(ArrayList<BaseDeviceInfo> devices, PowerType type, int duration, int maxBrightness) {
        _deviceCommandItems = new ArrayList<CommandItem>();
        for (BaseDeviceInfo device : devices) {
            CommandItem commandItem = new CommandItem();
            commandItem.device = device;
            // duration travels in the 24-bit effectId slot, so bits above 0xFFFFFF are lost.
            // maxBrightness goes through the minBrightness parameter into data[10] and data[11].
            commandItem.data = ColorCommands.buildColorCommand(type.getValue(), 0, 0, 0, 0, 0, duration, maxBrightness);
            _deviceCommandItems.add(commandItem);
        }
    }
}
