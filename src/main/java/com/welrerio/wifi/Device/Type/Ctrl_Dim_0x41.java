/*
 * Describes a single-channel dimmer on protocol type 65 built on BrightnessDeviceInfo. Most
 * methods return fixed values; refresh is the one method that reads the device state, and it sets
 * the power state from that state instead of keeping a stored one.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.BrightnessDeviceInfo;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import app.device.DimCapable;

import java.util.ArrayList;

public class Ctrl_Dim_0x41 extends BrightnessDeviceInfo implements DimCapable
{
	public Ctrl_Dim_0x41(DeviceInfo deviceInfo) {
		super(deviceInfo);
	}

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_DIM;
    }

	@Override
	public String getModelName() {
		return App.getInstance().getString(ResourceIds4.modelName);
	}

	@Override
	public boolean isRemoteMode() {
		return super.isRemoteMode();
	}

    @Override
    public int getProtocolType() {
        return 65;
    }

	@Override
	public boolean isStatePersistent() {
		return false;
	}

	@Override
	public int getChannelCount() {
		return ResourceIds.deviceImage;
	}

	@Override
	public int getSupportedFlags() {
		// Unlike the ceiling light classes, this dimmer reports no supported flags at all.
		return 0;
	}

	@Override
	public int getMaxChannels() {
		return 1;
	}

	@Override
	public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        modes.add(new ListValueItem(7, App.getInstance().getString(ResourceIds4.modeLabelCct)));
        return modes;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForBulb.class;
    }

	@Override
	public ArrayList getItems(boolean isAddTab) {
		return null;
	}

	@Override
	protected void refresh() {
        // Without a state there is nothing to derive from, so the power state is left unchanged.
        if (this.deviceState == null) {
            return;
        }
        // isStatePersistent is false in this class, so unless a subclass overrides it, the power
        // state is always recomputed here.
        if (!isStatePersistent()) {
            // A DeviceState2StandardLamp reports power through isReady. Any other state counts as
            // on for any nonzero brightness byte, including stored values above 127, which read
            // back as negative.
            if (this.deviceState instanceof DeviceState2StandardLamp) {
                setPowerState(this.deviceState.isReady());
            } else {
                setPowerState(this.deviceState.brightnessByte.byteValue() != 0);
            }
        }
	}

	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public String getDeviceTypeName() {
		return App.getInstance().getString(ResourceIds4.dimTypeName);
	}
}
