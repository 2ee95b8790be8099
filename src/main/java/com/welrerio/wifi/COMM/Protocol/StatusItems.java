/*
 * Builds the same 5-byte status frame for every device from an on flag, a run-mode type and a read
 * flag, ending in a checksum byte.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class StatusItems extends CommandPackage
{
	public StatusItems(ArrayList<BaseDeviceInfo> devices, boolean isOn, int runModeType, boolean isRunRead)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeStatusFrame(isOn, runModeType, isRunRead, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeStatusFrame(boolean isOn, int runModeType, boolean isRunRead, BaseDeviceInfo device)
	{
		byte[] buf = new byte[5];
		buf[0] = 115;
		buf[1] = (byte)(isOn ? 1 : 0);
		buf[2] = (byte)runModeType;
		// isRunRead true sends 240 (0xf0) and false sends 15 (0x0f). ColorFrameItems encodes a
		// flag of the same name as 0 or 1.
		buf[3] = (byte)(isRunRead ? 240 : 15);
		buf[4] = ProtocolCommands.computeChecksum(buf, 4);
		return buf;
	}
}
