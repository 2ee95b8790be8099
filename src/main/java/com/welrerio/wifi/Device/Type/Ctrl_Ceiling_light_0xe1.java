/*
 * Describes a ceiling light that answers to protocol type 225 as a CCT-only device on top of
 * CeilingDeviceInfo. Every override returns a fixed value or a localized string, so nothing here
 * reads or changes device state. The Assist 0xe2 class builds on this one and replaces the
 * protocol type and type name.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.CeilingDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.activity.CeilingLight.CeilingLightActivity;
import app.device.CctCapable;

import java.util.ArrayList;

public class Ctrl_Ceiling_light_0xe1 extends CeilingDeviceInfo implements CctCapable
{
	public Ctrl_Ceiling_light_0xe1(DeviceInfo deviceInfo) {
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
		return 225;
	}

	@Override
	public boolean isStatePersistent() {
		return false;
	}

	@Override
	public int getChannelCount() {
		// Returns an image resource id from ResourceIds, not a computed count; the CCT 0x09 class
		// returns a different image id here.
		return ResourceIds.deviceImage;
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
        // The single mode item uses id 9, while the CCT 0x09 light uses 10 and the dimmer uses 7
        // for their one mode.
        modes.add(new ListValueItem(9, App.getInstance().getString(ResourceIds4.modeLabelCct)));
        return modes;
    }

    @Override
    public Class getPageClass() {
        return CeilingLightActivity.class;
    }

	@Override
	public ArrayList getItems(boolean isAddTab) {
		return null;
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	@Override
	public String getDeviceTypeName() {
		return App.getInstance().getString(ResourceIds4.ceilingTypeName);
	}
}
