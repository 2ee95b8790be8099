/*
 * Builds one command per device from a single int value, named color, that is reused as every
 * channel or as a pattern value depending on protocol type. The constructor appends a CommandItem
 * for each device, in input order, to a new inherited _deviceCommandItems list. encodeColor checks
 * protocol type, then mapped wiring type for type 0x25. When nothing matches, it falls back to a
 * custom command with the value in all three channels.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class ColorItems extends CommandPackage
{
	public ColorItems(ArrayList<BaseDeviceInfo> devices, int color)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeColor(color, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodeColor(int color, BaseDeviceInfo device)
	{
		int protocolType = device.getProtocolType();
		if(protocolType == 0x44 || protocolType == 0x54)
		{
			return ProtocolCommands.buildConditionalCommand(color, color, color, 0, false);
		}
		if(BaseDeviceInfo.isCeilingLightType(protocolType))
		{
			// Here the value goes in the second pattern argument with 0 in the first, the reverse
			// of what the brightness packages send.
			return ProtocolCommands.buildPatternCommand(0, color, false);
		}
		if(protocolType == 0x33 || protocolType == 0x8)
		{
			return ProtocolCommands.buildCustomCommand(color, color, color, 0, false);
		}
		if(protocolType == 0x25)
		{
			if (device.getMappedWiringType() == 0x6)
			{
				// Wiring type 0x6 repeats the value in all five program arguments.
				return ProtocolCommands.buildProgramCommand(color, color, color, color, color, false);
			}
			else if (device.getMappedWiringType() == 0x7)
			{
				return ProtocolCommands.buildPatternCommand(0, color, false);
			}
			else if (device.getMappedWiringType() == 0x1 || device.getMappedWiringType() == 0x3 || device.getMappedWiringType() == 0x2)
			{
				return ProtocolCommands.buildFixedTimerCommand(color, color, color, false);
			}
			else if (device.getMappedWiringType() == 0x5)
			{
				return ProtocolCommands.buildPatternCommand(0, color, false);
			}
			return ProtocolCommands.buildPatternCommand(0, color, false);
		}
		if(protocolType == 0x04)
		{
			return ProtocolCommands.buildCustomCommand(color, color, color, 0, false);
		}
		if(BaseDeviceInfo.isBulbLightType(protocolType))
		{
			return ProtocolCommands.buildColorBrightnessCommand(0, color, true, 0.3f, false);
		}
		if(BaseDeviceInfo.isStripLightType(protocolType))
		{
			// The value is scaled to a fraction, so 51 becomes 0.2.
			return ProtocolCommands.buildWhiteDimmerCommand(color/255.f, true, 0.3f, false);
		}
		if(protocolType == 0xa1)
		{
			return ProtocolCommands.buildCustomCommand(color, color, color, 0, false);
		}
		if(protocolType == 0x07)
		{
			return ProtocolCommands.buildPatternCommand(0, color, false);
		}
		if(protocolType == 0x6 || protocolType == 0x48)
		{
			return ProtocolCommands.buildCustomCommand(color, color, color, 0, false);
		}
		if(protocolType == 0x9 || protocolType == 0x1c)
		{
			return ProtocolCommands.buildWhiteBrightnessCommand(color, 0.3f);
		}
		if(protocolType == 0x20)
		{
			// Color.rgb packs the value as a grey colour with full alpha before the HSV builder
			// receives it.
			return ColorCommands.buildHsvCommand(Color.rgb(color, color, color), 0x1e);
		}
		return ProtocolCommands.buildCustomCommand(color, color, color, 0, false);
	}
}
