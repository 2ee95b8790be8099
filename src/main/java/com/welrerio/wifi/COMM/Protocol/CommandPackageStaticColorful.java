/*
 * Builds a static multi-colour payload for each ExtendedDevice in the list and skips every other
 * device, so the item list can be shorter than devices. The point count is 150 for protocol type
 * 0xA7 and otherwise read from the device. StaticColorful.toPointColor expands the pattern to that
 * many colours. buildStaticColorCommand then lays them out as RGB triples between a length header
 * and a trailer of point count, mode, speed, direction and checksum.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import app.device.ExtendedDevice;
import com.welrerio.wifi.Model.colorful.StaticColorful;

import util.HexUtils;

import java.util.ArrayList;
import java.util.List;

public class CommandPackageStaticColorful extends CommandPackage {

    public CommandPackageStaticColorful(ArrayList<BaseDeviceInfo> devices, StaticColorful staticColorful) {
        this._deviceCommandItems = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            if (device instanceof ExtendedDevice) {
                int pointCount = device.getProtocolType() == 0xA7
                        ? 150 : ((ExtendedDevice) device).getPointCount();
                List<Integer> colorPoint = staticColorful.toPointColor(pointCount);
                CommandItem commandItem = new CommandItem();
                commandItem.device = device;
                commandItem.data = buildStaticColorCommand(pointCount, colorPoint, staticColorful.getMode().commandType,
                        staticColorful.getSpeed(), staticColorful.getDirection());
                this._deviceCommandItems.add(commandItem);
            }
        }
    }

    private byte[] buildStaticColorCommand(int point, List color, int mode, int speed, int direction) {
        // 3 header bytes + 3 per point + 6 trailer bytes = 3·point + 9; e.g. 150 points give 459
        // bytes with the checksum at 458.
        byte[] command = new byte[(point * 3) + 9];
        command[0] = (byte) 89;
        // The total length, checksum included, goes into bytes 1 and 2 via HexUtils.toBytes.
        byte[] dataLength = HexUtils.toBytes((point * 3) + 9);
        command[1] = dataLength[0];
        command[2] = dataLength[1];
        int index = 3;
        // color must hold exactly point entries, because the trailer starts where this loop stops
        // while the array size assumes point triples.
        for (int i = 0; i < color.size(); i++) {
            int c = ((Integer) color.get(i)).intValue();
            command[index] = (byte) Color.red(c);
            command[index + 1] = (byte) Color.green(c);
            command[index + 2] = (byte) Color.blue(c);
            index += 3;
        }
        byte[] pointB = HexUtils.toBytes(point);
        command[index] = pointB[0];
        command[index + 1] = pointB[1];
        command[index + 2] = (byte) mode;
        command[index + 3] = (byte) speed;
        command[index + 4] = (byte) direction;
        // When that holds, index + 5 equals point*3 + 8, the last slot, which is also the length
        // passed.
        command[index + 5] = ProtocolCommands.computeChecksum(command, (point * 3) + 8);
        return command;
    }
}
