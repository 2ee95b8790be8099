/*
 * Encodes a DeviceGroup's entries into a fixed-size table payload, one copy per device.
 * buildCommand picks the long form when the group is expanded and the short form otherwise. Both
 * forms write opcode 81, exactly 32 slots, a closing 15 and a ProtocolCommands checksum in the
 * last byte. Slots are filled from the first 32 group entries, so entries past 32 are not sent,
 * and unused slots are zero-padded. The long form adds a tenth byte per slot carrying visibility
 * and offset.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import app.model2.DeviceGroup;
import app.model2.DeviceState3;

import java.util.ArrayList;

public class CommandPackageSegments extends CommandPackage {
    public CommandPackageSegments(ArrayList<BaseDeviceInfo> devices, DeviceGroup group) {
        this._deviceCommandItems = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            CommandItem commandItem = new CommandItem();
            commandItem.device = device;
            commandItem.data = buildCommand(group, device);
            this._deviceCommandItems.add(commandItem);
        }
    }

    private byte[] buildCommand(DeviceGroup group, BaseDeviceInfo device) {
        if (group.isExpanded()) {
            return buildSegmentsLong(group);
        }
        return buildSegmentsShort(group);
    }

    public static byte[] buildSegmentsShort(DeviceGroup group) {
        // 1 opcode + 32 slots of 9 bytes + closing byte + checksum = 291.
        byte[] data = new byte[291];
        data[0] = 81;
        int start1 = 1;
        for (int index1 = 0; index1 < 32; index1++) {
            // getDevices() is called on each pass, and every entry used must be a DeviceState3 or
            // the cast throws ClassCastException.
            if (index1 < group.getDevices().size()) {
                DeviceState3 segmentState = (DeviceState3) group.getDevices().get(index1);
                int width = segmentState.getWidth();
                int height = segmentState.getHeight();
                // Filled slots start with -16, empty slots with 15.
                data[start1] = -16;
                data[start1 + 1] = (byte) segmentState.getIndex();
                data[start1 + 2] = (byte) segmentState.getPosition();
                // getWidth and getHeight are read as ARGB colours, and their red, green and blue
                // bytes fill slot bytes 3–8; e.g. width 0x00AABBCC gives 0xAA, 0xBB, 0xCC.
                data[start1 + 3] = (byte) Color.red(width);
                data[start1 + 4] = (byte) Color.green(width);
                data[start1 + 5] = (byte) Color.blue(width);
                data[start1 + 6] = (byte) Color.red(height);
                data[start1 + 7] = (byte) Color.green(height);
                data[start1 + 8] = (byte) Color.blue(height);
                start1 += 9;
            } else {
                data[start1] = 15;
                data[start1 + 1] = 0;
                data[start1 + 2] = 0;
                data[start1 + 3] = 0;
                data[start1 + 4] = 0;
                data[start1 + 5] = 0;
                data[start1 + 6] = 0;
                data[start1 + 7] = 0;
                data[start1 + 8] = 0;
                start1 += 9;
            }
        }
        // After the loop start1 is 1 + 32 × 9 = 289, so the closing byte sits at 289 and the
        // checksum at 290, the final index and the length passed.
        data[start1] = 15;
        data[start1 + 1] = ProtocolCommands.computeChecksum(data, 290);
        return data;
    }

    public static byte[] buildSegmentsLong(DeviceGroup group) {
        // 1 + 32 slots of 10 bytes + closing byte + checksum = 323.
        byte[] data = new byte[323];
        data[0] = 81;
        int start1 = 1;
        for (int index1 = 0; index1 < 32; index1++) {
            if (index1 < group.getDevices().size()) {
                DeviceState3 segmentState = (DeviceState3) group.getDevices().get(index1);
                int width = segmentState.getWidth();
                int height = segmentState.getHeight();
                data[start1] = -16;
                data[start1 + 1] = (byte) segmentState.getIndex();
                data[start1 + 2] = (byte) segmentState.getPosition();
                data[start1 + 3] = (byte) Color.red(width);
                data[start1 + 4] = (byte) Color.green(width);
                data[start1 + 5] = (byte) Color.blue(width);
                data[start1 + 6] = (byte) Color.red(height);
                data[start1 + 7] = (byte) Color.green(height);
                data[start1 + 8] = (byte) Color.blue(height);
                // Visibility adds 128; e.g. visible with offset 5 gives 133. The offset stays
                // separate from the visibility bit only while it is 0–127.
                data[start1 + 9] = (byte) ((segmentState.isVisible() ? 128 : 0) + segmentState.getOffset());
                start1 += 10;
            } else {
                data[start1] = 15;
                data[start1 + 1] = 0;
                data[start1 + 2] = 0;
                data[start1 + 3] = 0;
                data[start1 + 4] = 0;
                data[start1 + 5] = 0;
                data[start1 + 6] = 0;
                data[start1 + 7] = 0;
                data[start1 + 8] = 0;
                data[start1 + 9] = 0;
                start1 += 10;
            }
        }
        // start1 ends at 1 + 32 × 10 = 321, so the checksum goes at 322, the last index.
        data[start1] = 15;
        data[start1 + 1] = ProtocolCommands.computeChecksum(data, 322);
        return data;
    }
}
