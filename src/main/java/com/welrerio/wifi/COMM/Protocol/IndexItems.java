/*
 * Gives every device, in input order, a mode-index frame built from the same index, with no
 * per-device variation.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class IndexItems extends CommandPackage
{
	public IndexItems(ArrayList<BaseDeviceInfo> devices, int index)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = ProtocolCommands.buildModeIndexCommand(index);
			_deviceCommandItems.add(ci);
		}
	}
}
