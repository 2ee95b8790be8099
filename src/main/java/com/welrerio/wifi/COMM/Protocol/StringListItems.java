/*
 * Builds the same 54-byte frame for every device from a list of numeric strings and two trailing
 * ints, ending in a checksum byte.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class StringListItems extends CommandPackage
{

	public StringListItems(ArrayList<BaseDeviceInfo> devices, ArrayList<String> strings, int last, int beforeLast)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeStringList(strings, last, beforeLast, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeStringList(ArrayList<String> strings, int last, int beforeLast, BaseDeviceInfo device)
	{
		byte[] buf = new byte[54];
		buf[0] = 67;
		// up to 50 values, missing ones padded with zero
		for (int offset = 1; offset <= 50; offset++)
		{
			if (offset > strings.size())
			{
				buf[offset] = 0;
			}
			else
			{
				// Each string must parse as a decimal int, or parseInt throws
				// NumberFormatException. The value is cast to byte, so "300" becomes 44. Entries
				// past the fiftieth are ignored.
				buf[offset] = (byte) Integer.parseInt(strings.get(offset - 1));
			}
		}
		// The two trailing ints follow the fifty value slots, with beforeLast at index 51 ahead of
		// last at index 52.
		buf[51] = (byte) beforeLast;
		buf[52] = (byte) last;
		buf[53] = ProtocolCommands.computeChecksum(buf, 53);
		return buf;
	}
}
