/*
 * Builds one level command per device from a mode and a float level. The encoding depends on the
 * device: protocol type 0xa1 is checked first, then the version check, and anything else gets an
 * effect-speed frame.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

import app.util.ColorUtils;
import app.user.DurationFormatter;

public class LevelItems extends CommandPackage
{
	public LevelItems(ArrayList<BaseDeviceInfo> devices, int mode, float level)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeLevel(mode, level, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeLevel(int modeType, float level, BaseDeviceInfo device)
	{
		if(device.getProtocolType() == 0xa1)
		{
			// This test comes before the version check, so an 0xa1 device always takes this path;
			// the rounded result is cast to byte.
			int levelEncoded = Math.round(ColorUtils.mapRange(0f, 1f, 1f, 100f, level));
			return ProtocolCommands.buildBuiltInModeCommand(modeType, (byte)levelEncoded, false);
		}
		if(device.isVersionAtLeast5())
		{
			int levelEncoded = Math.round(ColorUtils.mapRange(1f, 0f, 1f, 31f, level));
			return ColorCommands.buildRgbCommand(modeType, levelEncoded, 100);
		}
		else
		{
			int levelEncoded = DurationFormatter.scaleToRange(level, 1, 31);
			return ProtocolCommands.buildEffectSpeedCommand(modeType, levelEncoded, false);
		}
	}
}
