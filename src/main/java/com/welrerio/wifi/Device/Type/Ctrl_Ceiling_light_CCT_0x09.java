/*
 * Describes a CCT ceiling light on protocol type 9 built on StandardCCTDeviceInfo, reporting fixed
 * capability values, a single auto mode and ActivityTabForBulb as its control page. Apart from
 * refresh, every method returns a constant or a localized string, and none of them reads the
 * device state.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.StandardCCTDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import app.device.ColorTempCapable;
import app.device.CctCapable;

import java.util.ArrayList;

public class Ctrl_Ceiling_light_CCT_0x09 extends StandardCCTDeviceInfo implements CctCapable, ColorTempCapable
{
	public Ctrl_Ceiling_light_CCT_0x09(DeviceInfo deviceInfo) {
		super(deviceInfo);
	}

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_CCT;
    }

	@Override
	public String getModelName() {
		return App.getInstance().getString(ResourceIds4.ceilingModelName);
	}

	@Override
	public int getProtocolType() {
		return 9;
	}

	@Override
	public boolean isStatePersistent() {
		return false;
	}

	@Override
	public int getChannelCount() {
		// Returns the ceiling CCT image id from ResourceIds rather than a count.
		return ResourceIds.ceilingCctImage;
	}

	@Override
	public int getSupportedFlags() {
		return 536870912;
	}

	@Override
	public int getMaxChannels() {
		return 1;
	}

	@Override
	public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        // The single mode uses id 10 with the auto label; the 0xe1 ceiling light uses id 9
        // instead.
        modes.add(new ListValueItem(10, App.getInstance().getString(ResourceIds4.modeLabelAuto)));
        return modes;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForBulb.class;
    }

	@Override
	public ArrayList getItems(boolean isAddTab) {
		// No tab list is provided: callers get null rather than an empty list.
		return null;
	}

	protected void refresh() {
        throw new AbstractMethodError();
	}

	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public String getDeviceTypeName() {
		return App.getInstance().getString(ResourceIds4.cctTypeName);
	}
}
