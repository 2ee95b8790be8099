/*
 * Builds the same 13-byte two-colour frame for every device, one CommandItem each, from a mode,
 * two packed colours and a speed; the device is never consulted.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class ColorFrameItems extends CommandPackage
{
	public ColorFrameItems(ArrayList<BaseDeviceInfo> devices, int mode, int color1, int color2, int speed, boolean isRunRead)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeColorFrame(mode, color1, color2, speed, isRunRead, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeColorFrame(int mode, int color1, int color2, int speed, boolean isRunRead, BaseDeviceInfo device)
	{
		byte[] buf = new byte[13];
		buf[0] = 65;
		buf[1] = (byte)mode;
		buf[2] = (byte)Color.red(color1);
		buf[3] = (byte)Color.green(color1);
		buf[4] = (byte)Color.blue(color1);
		buf[5] = (byte)Color.red(color2);
		buf[6] = (byte)Color.green(color2);
		buf[7] = (byte)Color.blue(color2);
		buf[8] = (byte)speed;
		// The flag is inverted: isRunRead true sends 0 and false sends 1.
		buf[9] = (byte)(isRunRead ? 0 : 1);
		buf[10] = 0;
		buf[11] = (byte)240;
		// computeChecksum receives the buffer and the length 12, the number of bytes written
		// before it, and its result fills the last slot. Every field must therefore be set before
		// this line.
		buf[12] = ProtocolCommands.computeChecksum(buf, 12);
		return buf;
	}
}
