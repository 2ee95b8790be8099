/*
 * Builds a timer payload for each device, choosing the ProtocolCommands encoder from that device's
 * protocol type. The same definesIn list is encoded separately for every device, so devices of
 * different types in one call get different byte layouts. Every branch except the extended group
 * form passes false as the last argument.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class CommandPackageByDeviceType extends CommandPackage {


    public CommandPackageByDeviceType(ArrayList<BaseDeviceInfo> devices, ArrayList definesIn) {
        _deviceCommandItems = new ArrayList<CommandItem>();
        for (BaseDeviceInfo deviceInfo : devices) {
            CommandItem commandItem = new CommandItem();
            commandItem.device = deviceInfo;
            commandItem.data = buildCommand(definesIn, deviceInfo);
            _deviceCommandItems.add(commandItem);
        }
    }

    /**
     * Branch order matters: any type accepted by isCeilingType goes to form C before the later
     * checks are reached. Types 0x25, 0x10, 0x1A and 0x1D also go to form C, 0xD1 to form B and
     * 0xA1 to form D. Any type not listed falls back to form A.
     */
    private byte[] buildCommand(ArrayList definesIn, BaseDeviceInfo deviceInfo) {
        int protocolType = deviceInfo.getProtocolType();
        if (BaseDeviceInfo.isCeilingType(protocolType)
                || protocolType == 0x25
                || protocolType == 0x10
                || protocolType == 0x1a
                || protocolType == 0x1d) {
            return ProtocolCommands.buildTimerDetailCommandC(definesIn, false);
        }else if (protocolType == 0xd1) {
            return ProtocolCommands.buildTimerDetailCommandB(definesIn, false);
        }else if (protocolType == 0xa1){
            return ProtocolCommands.buildTimerDetailCommandD(definesIn, false);
        }else if (protocolType == 0x93
                || protocolType == 0x94
                || protocolType == 0x95
                || protocolType == 0x96
                || protocolType == 0x97
                || protocolType == 0x0b
                || protocolType == 0x19) {
            // Types 0x93–0x97, 0x0B and 0x19 (the switch tabs') use the E form with the extra byte 33.
            return ProtocolCommands.buildTimerDetailCommandE(definesIn, (byte) 33, false);
        }else if (protocolType == 0x18){
            // The only encoder here that takes just the list.
            return ProtocolCommands.buildTimerGroupExtendedCommand(definesIn);
        }else {
            return ProtocolCommands.buildTimerDetailCommandA(definesIn, false);
        }
    }

}
