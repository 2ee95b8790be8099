/*
 * Gives every device a timer-detail frame built from the same list of Long values and the fixed
 * byte 114. The builder runs again for each device, and the device argument does not change the
 * result.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class ListPayloadItems extends CommandPackage
{

	public ListPayloadItems(ArrayList<BaseDeviceInfo> devices, ArrayList<Long> timers)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeListPayload(timers, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeListPayload(ArrayList<Long> timers, BaseDeviceInfo device)
	{
		return ProtocolCommands.buildTimerDetailCommandE(timers, (byte) 114, false);
	}
}
