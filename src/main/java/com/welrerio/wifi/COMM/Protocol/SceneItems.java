/*
 * Builds the same 5-byte scene frame for every device from a mode, a warm value and a value,
 * ending in a checksum byte.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class SceneItems extends CommandPackage
{
	public SceneItems(ArrayList<BaseDeviceInfo> devices, int mode, int warm, int value)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeSceneFrame(mode, warm, value, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeSceneFrame(int mode, int warm, int value, BaseDeviceInfo device)
	{
		byte[] buf = new byte[5];
		buf[0] = (byte)66;
		buf[1] = (byte)mode;
		// value comes before warm in the frame, the reverse of the parameter order. Each int is
		// cast to byte, so 300 is sent as 44.
		buf[2] = (byte)value;
		buf[3] = (byte)warm;
		buf[4] = ProtocolCommands.computeChecksum(buf, 4);
		return buf;
	}
}
