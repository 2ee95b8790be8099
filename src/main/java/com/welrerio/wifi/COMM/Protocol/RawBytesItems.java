/*
 * Attaches the caller's byte array, unchanged, to every device.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class RawBytesItems extends CommandPackage
{
	public RawBytesItems(ArrayList<BaseDeviceInfo> devices, byte[] rawData)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			// Every item shares this same array object, so a later write to rawData changes every
			// payload.
			ci.data = rawData;
			_deviceCommandItems.add(ci);
		}
	}
}
