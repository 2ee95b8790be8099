/*
 * Builds one brightness command per device. The constructor pairs each device with bytes from
 * encodeBrightness and appends them, in input order, to a new inherited _deviceCommandItems list.
 * encodeBrightness first checks the device's capability interface, then its protocol type, and for
 * type 0x25 its mapped wiring type; the first matching test wins. A device that is neither
 * ColorTempCapable nor Readiness gets a null payload.
 */
package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

import app.util.ColorUtils;
import app.device.ColorTempCapable;
import app.device.Readiness;

public class BrightnessItems extends CommandPackage
{
	public BrightnessItems(ArrayList<BaseDeviceInfo> devices, int brightness)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodeBrightness(brightness, device);
			_deviceCommandItems.add(ci);
		}
	}

	/**
	 * The tests run in order, so a type matched by an earlier test, such as 0x44, never reaches a
	 * later one. Any ColorTempCapable type that no test matches falls through to the 0xb1
	 * ColorCommands frame.
	 */
	private byte[] encodeBrightness(int level, BaseDeviceInfo device)
	{
		int protocolType = device.getProtocolType();
		if(device instanceof ColorTempCapable)
		{
			if(protocolType == 0x44 || protocolType == 0x54)
			{
				return ProtocolCommands.buildConditionalCommand(0, 0, 0, level, false);
			}
			if(BaseDeviceInfo.isCeilingLightType(protocolType))
			{
				return ProtocolCommands.buildPatternCommand(level, 0, false);
			}
			if(protocolType == 0x25)
			{
				if(device.getMappedWiringType() == 0x6)
				{
					// Wiring type 0x6 puts the same level in both pattern arguments; every other
					// wiring sends the level with 0.
					return ProtocolCommands.buildPatternCommand(level, level, false);
				}
				return ProtocolCommands.buildPatternCommand(level, 0, false);
			}
			if(protocolType == 0x4)
			{
				return ProtocolCommands.buildCustomCommand(0, 0, 0, level, false);
			}
			if(BaseDeviceInfo.isBulbLightType(protocolType))
			{
				return ProtocolCommands.buildColorBrightnessCommand(level, 0, true, 0.3f, false);
			}
			if(BaseDeviceInfo.isStripLightType(protocolType))
			{
				// Dividing by a float gives a fraction, so 128 becomes about 0.502.
				return ProtocolCommands.buildWhiteDimmerCommand(level / 255.f, true, 0.3f, false);
			}
			if(protocolType == 0xa1)
			{
				// This branch ignores level: it always sends the RGB of 2800 K with a zero fourth
				// argument, the same as the Readiness branch.
				int color = ColorUtils.colorFromKelvin(2800);
				return ProtocolCommands.buildCustomCommand(Color.red(color), Color.green(color), Color.blue(color), 0, false);
			}
			if(protocolType == 0x6 || protocolType == 0x48)
			{
				byte[] cmd_ = ProtocolCommands.buildConditionalCommand(0, 0, 0, level, false);
				cmd_[5] = 0xf;
				// recompute the checksum after patching the frame
				cmd_[7] = ProtocolCommands.computeChecksum(cmd_, cmd_.length - 1);
				return cmd_;
			}
			if(protocolType == 0x9 || protocolType == 0x1c)
			{
				return ProtocolCommands.buildWhiteOffCommand(level, 0.3f);
			}
			if(protocolType == 0xa2 || protocolType == 0xa3)
			{
				return ProtocolCommands.buildCountCommand(level);
			}
			if(protocolType == 0x26)
			{
				// The level is scaled by integer division, so 255 becomes 100 and 128 becomes
				// 12800 / 255 = 50.
				return ColorCommands.buildColorCommand(0xc4, 0, 0, 0, 0, level * 100 / 255, 30, 0);
			}
			return ColorCommands.buildColorCommand(0xb1, 0, 0, 0, 0, level * 100 / 255, 30, 0);
		}
		else if(device instanceof Readiness)
		{
			int color = ColorUtils.colorFromKelvin(2800);
			return ProtocolCommands.buildCustomCommand(Color.red(color), Color.green(color), Color.blue(color), 0, false);
		}
		return null;
	}
}
