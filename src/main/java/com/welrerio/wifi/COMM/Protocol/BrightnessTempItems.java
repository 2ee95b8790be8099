/*
 * Builds one combined brightness and colour-temperature command per device, appending a
 * CommandItem for each device, in input order, to a new inherited _deviceCommandItems list.
 * encodeBrightnessAndTemp picks a builder by protocol type, and for type 0x25 by mapped wiring
 * type. It makes no capability check and ends with a colour-brightness default instead of null.
 * Several branches drop brightness and send only the RGB of a Kelvin value derived from cold.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

import app.util.ColorUtils;

public class BrightnessTempItems extends CommandPackage
{
	public BrightnessTempItems(ArrayList<BaseDeviceInfo> devices, int brightness, int cold)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeBrightnessAndTemp(brightness, cold, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeBrightnessAndTemp(int brightness, int cold, BaseDeviceInfo device)
	{
		int type = device.getProtocolType();
		if(type == 0x44 || type == 0x54)
		{
			// cold is passed to mapRange with the bounds 0–255 and 2000–9000, truncated to int and
			// turned into a colour by colorFromKelvin; brightness is not sent on this path.
			int color = ColorUtils.colorFromKelvin((int)ColorUtils.mapRange(0.0F, 255F, 2000F, 9000F, cold));
			return ProtocolCommands.buildConditionalCommand(Color.red(color), Color.green(color), Color.blue(color), 0, false);
		}
		if(BaseDeviceInfo.isCeilingLightType(type))
		{
			return ProtocolCommands.buildPatternCommand(brightness, cold, false);
		}
		if(type == 0x25)
		{
			if (device.getMappedWiringType() == 0x6)
			{
				// Wiring type 0x6 sends the sum in both arguments, so brightness 100 and cold 50
				// give 150 twice. The int sum is not clamped here.
				return ProtocolCommands.buildPatternCommand(brightness + cold, brightness + cold, false);
			}
			else if (device.getMappedWiringType() == 0x7)
			{
				return ProtocolCommands.buildPatternCommand(brightness, cold, false);
			}
			else if (device.getMappedWiringType() == 0x1 || device.getMappedWiringType() == 0x3 || device.getMappedWiringType() == 0x2)
			{
				int color_ = ColorUtils.colorFromKelvin((int) ColorUtils.mapRange(0.0F, 255F, 2000F, 9000F, cold));
				return ProtocolCommands.buildFixedTimerCommand(Color.red(color_), Color.green(color_), Color.blue(color_), false);
			}
			else if (device.getMappedWiringType() == 0x5)
			{
				return ProtocolCommands.buildPatternCommand(brightness, cold, false);
			}
			return ProtocolCommands.buildPatternCommand(brightness, cold, false);
		}
		if(type == 0x33 || type == 0x8)
		{
			int rgb = ColorUtils.colorFromKelvin((int)ColorUtils.mapRange(0.0F, 255F, 2000F, 9000F, cold));
			return ProtocolCommands.buildCustomCommand(Color.red(rgb), Color.green(rgb), Color.blue(rgb), 0, false);
		}
		if(type == 0x4)
		{
			int color2 = ColorUtils.colorFromKelvin((int) ColorUtils.mapRange(0.0F, 255F, 2000F, 9000F, cold));
			return ProtocolCommands.buildCustomCommand(Color.red(color2), Color.green(color2), Color.blue(color2), 0, false);
		}
		if(BaseDeviceInfo.isBulbLightType(type))
		{
			return ProtocolCommands.buildColorBrightnessCommand(brightness, cold, true, 0.3f, false);
		}
		if(BaseDeviceInfo.isStripLightType(type))
		{
			// The two channels are summed before scaling, so 100 and 50 give 150 / 255, about
			// 0.588.
			return ProtocolCommands.buildWhiteDimmerCommand(((float)(brightness + cold)) / 255.f, true, 0.3f, false);
		}
		if(type == 0xa1)
		{
			int value = ColorUtils.colorFromKelvin((int) ColorUtils.mapRange(0.0F, 255F, 2000F, 9000F, cold));
			return ProtocolCommands.buildCustomCommand(Color.red(value), Color.green(value), Color.blue(value), 0, false);
		}
		if(type == 0x9 || type == 0x1c)
		{
			return ProtocolCommands.buildCctBrightnessCommand(brightness, cold, 0.3f);
		}
		// Any type not matched above gets the same frame as bulb-type devices.
		return ProtocolCommands.buildColorBrightnessCommand(brightness, cold, true, 0.3f, false);
	}
}
