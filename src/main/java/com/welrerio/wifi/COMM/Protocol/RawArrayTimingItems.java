/*
 * Gives every device a colour-array frame built from the same colours, speed and brightness;
 * encodeRawArray never looks at the device.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class RawArrayTimingItems extends CommandPackage
{

	public RawArrayTimingItems(ArrayList<BaseDeviceInfo> devices, int[] rawDataArray, int speed, int brightness)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			// brightness is passed through as the encoder's count argument, the third in the
			// builder call.
			ci.data = encodeRawArray(rawDataArray, speed, brightness, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeRawArray(int[] colors, int speed, int count, BaseDeviceInfo device)
	{
		return ProtocolCommands.buildColorArrayCommand(colors, speed, count, false);
	}
}
