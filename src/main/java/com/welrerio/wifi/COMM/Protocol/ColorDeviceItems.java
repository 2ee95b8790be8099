/*
 * Builds one colour command per device from a packed colour int, appending a CommandItem for each
 * device, in input order, to a new inherited _deviceCommandItems list. encodeColorForDevice splits
 * the colour into red, green and blue and picks a builder by protocol type. Only Readiness devices
 * get a frame; all other devices get null.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

import app.util.ColorUtils;
import app.device.Readiness;

public class ColorDeviceItems extends CommandPackage
{
	public ColorDeviceItems(ArrayList<BaseDeviceInfo> devices, int color)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeColorForDevice(color, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeColorForDevice(int color, BaseDeviceInfo device)
	{
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int type = device.getProtocolType();
		if(device instanceof Readiness)
		{
			if(type == 0x44 || type == 0x54 || type == 0x6 || type == 0x48)
			{
				return ProtocolCommands.buildConditionalCommand(red, green, blue, 0, false);
			}
			if(BaseDeviceInfo.isCeilingLightType(type) || type == 0x25)
			{
				return ProtocolCommands.buildFixedTimerCommand(red, green, blue, false);
			}
			if(type == 0x33 || type == 0x8)
			{
				return ProtocolCommands.buildCustomCommand(red, green, blue, 0, false);
			}
			if(type == 0x04)
			{
				return ProtocolCommands.buildCustomCommand(red, green, blue, 0, false);
			}
			if(BaseDeviceInfo.isBulbLightType(type))
			{
				float level = ColorUtils.getBrightness(color);
				// Both arguments come from the same brightness value. For 0.5, Math.round(64.0)
				// gives 64, and Math.round(63.5) also gives 64.
				return ProtocolCommands.buildColorBrightnessCommand(Math.round(128f*level), Math.round(level*127.f), true, 0.3f, false);
			}
			if(BaseDeviceInfo.isStripLightType(type))
			{
				return ProtocolCommands.buildWhiteDimmerCommand(ColorUtils.getBrightness(color), true, 0.3f, false);
			}
			if(type == 0xa1)
			{
				return ProtocolCommands.buildCustomCommand(red, green, blue, 0, false);
			}
			if(type == 0x26)
			{
				return ColorCommands.buildHsvCommandWithMode(195, color, 30);
			}
			// A device whose type matches none of the tests above gets an HSV frame when its
			// version check passes, and otherwise the conditional RGB frame.
			if(device.isVersionAtLeast5())
			{
				return ColorCommands.buildHsvCommand(color, 30);
			}
			return ProtocolCommands.buildConditionalCommand(red, green, blue, 0, false);
		}
		return null;
	}
}
