/*
 * Gives every device a colour-palette frame built from the same int array, calling the builder
 * once per device; the device plays no part in the bytes.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class RawArrayItems extends CommandPackage
{

	public RawArrayItems(ArrayList<BaseDeviceInfo> devices, int[] rawDataArray)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = ProtocolCommands.buildColorPaletteCommand(rawDataArray);
			_deviceCommandItems.add(ci);
		}
	}
}
