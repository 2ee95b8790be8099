/*
 * Gives every device the same colour-temperature frame. It is built once per device from identical
 * arguments, passed in their declared order: enabled, brightness, red, cold, green, warm, blue.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class CustomFrameItems extends CommandPackage
{
	public CustomFrameItems(ArrayList<BaseDeviceInfo> devices, boolean enabled,
							int brightness, int red, int cold, int green, int warm, int blue)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = ProtocolCommands.buildColorTempCommand(enabled, brightness, red, cold, green, warm, blue);
			_deviceCommandItems.add(ci);
		}
	}
}
