/*
 * Builds power on/off commands for a single device or for a list, one CommandItem per device. For
 * a device that passes the version check, encodePower returns a ColorCommands frame whose first
 * argument is the PowerType value for on or off, followed by seven zeros. Every other device gets
 * buildPowerCommand.
 */
package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class PowerItems extends CommandPackage
{
	public PowerItems(BaseDeviceInfo device, boolean isOn)
	{
		_deviceCommandItems = new ArrayList<>();
		CommandItem ci = new CommandItem();
		ci.device = device;
		ci.data = encodePower(isOn, device);
		_deviceCommandItems.add(ci);
	}

	public PowerItems(ArrayList<BaseDeviceInfo> devices, boolean isOn)
	{
		_deviceCommandItems = new ArrayList<>();
		for(BaseDeviceInfo device : devices)
		{
			CommandItem ci = new CommandItem();
			ci.device = device;
			ci.data = encodePower(isOn, device);
			_deviceCommandItems.add(ci);
		}
	}

	private byte[] encodePower(boolean isOn, BaseDeviceInfo device)
	{
		if(device.isVersionAtLeast5())
		{
			return ColorCommands.buildColorCommand(
					(isOn
							? CommandPackagePowerOverDuraion.PowerType.PowerType_PowerON
							: CommandPackagePowerOverDuraion.PowerType.PowerType_PowerOFF).getValue(),
					0, 0, 0, 0, 0, 0, 0);
		}
		return ProtocolCommands.buildPowerCommand(isOn, false);
	}
}
