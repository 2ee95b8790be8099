/*
 * Builds the same 8-byte mode frame for every device from a mode byte, three speed values and a
 * sync flag.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class ModeItems extends CommandPackage {
	public ModeItems(ArrayList<BaseDeviceInfo> devices, byte mode, int speedWarm, int speedRed, int speedGreen, boolean isUnSync)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			// speedWarm, speedRed and speedGreen land in bytes 1, 2 and 3, under the encoder's
			// parameter names cold, blue and green.
			ci.data = encodeModeFrame(device.getProtocolType(), mode, speedWarm, speedRed, speedGreen, isUnSync);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeModeFrame(int protocolType, byte mode, int cold, int blue, int green, boolean isUnSync)
	{
		byte[] buf = new byte[8];
		buf[0] = 49;
		buf[1] = (byte)cold;
		buf[2] = (byte)blue;
		buf[3] = (byte)green;
		buf[4] = mode;
		buf[5] = 1;
		// isUnSync true sends 0xf0; false sends 0x0f.
		buf[6] = isUnSync ? (byte)0xf0 : (byte)0x0f;
		buf[7] = ProtocolCommands.computeChecksum(buf, 8);
		return buf;
	}
}
