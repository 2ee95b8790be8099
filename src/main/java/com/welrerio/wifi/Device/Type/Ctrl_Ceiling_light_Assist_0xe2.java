/*
 * Extends the 0xe1 ceiling light under protocol type 226 with an extra level kept in the state's
 * extra byte and a power flag in its power byte. onDataChanged stores the level and switches power
 * from it, and getDescriptionText turns the levels into percentages in a localized template.
 * Methods that touch the state do nothing or return a neutral value when none is attached.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.ResourceIds4;
import app.device.CctCapable;
import app.device.PowerSwitch;
import app.user.AppSettings;

import java.util.ArrayList;

public class Ctrl_Ceiling_light_Assist_0xe2 extends Ctrl_Ceiling_light_0xe1 implements PowerSwitch, CctCapable
{
	public Ctrl_Ceiling_light_Assist_0xe2(DeviceInfo deviceInfo) {
		super(deviceInfo);
	}

    @Override
    public boolean supportsAw() {
        return true;
    }

    @Override
    public int getExtraFlags() {
        if (this.deviceState == null) {
            return 0;
        }
        // The mask turns the signed byte back into 0..255, so a level of 200 is stored as -56 and
        // read here as 200.
        return this.deviceState.extraByte.byteValue() & 255;
    }

	@Override
	public int getProtocolType() {
		return 226;
	}

    @Override
    public void setPower(boolean isPowerOn) {
        if (this.deviceState == null) {
            return;
        }
        // 35 = on, 36 = off
        this.deviceState.powerByte = (byte) (isPowerOn ? 35 : 36);
        refresh();
    }

    @Override
    public String getDescriptionText() {
        String sLevelFormat;
        if (this.deviceState == null) {
            return "Offline";
        }
        boolean bAdvanceMode = AppSettings.getInstance().isAdvanceMode(getMacAddress());
        String sTemplate = App.getStringRes(ResourceIds4.descriptionFormat);
        if (isCctMode()) {
            // Integer division truncates: a white level of 128 gives 12800 / 255 = 50%.
            int nWhitePercent = (getWhiteLevel() * 100) / 255;
            sLevelFormat = sTemplate.replace("{WW}", nWhitePercent + "%").replace("{CW}", ((getBrightness() * 100) / 255) + "%");
        } else {
            sLevelFormat = sTemplate.replace("{WW}", "0%").replace("{CW}", "0%");
        }
        // With advanced mode off for this MAC address, any {AW} placeholder stays in the text
        // unchanged.
        if (bAdvanceMode) {
            if (isPowered()) {
                sLevelFormat = sLevelFormat.replace("{AW}", ((getExtraFlags() * 100) / 255) + "%");
            } else {
                sLevelFormat = sLevelFormat.replace("{AW}", "0%");
            }
        }
        return sLevelFormat;
    }

	@Override
	public int getMaxChannels() {
		return 1;
	}

    @Override
    public void onDataChanged(int level) {
        if (this.deviceState == null) {
            return;
        }
        // Levels above 255 wrap in the cast, so 256 stores 0 yet still switches power on, because
        // the test below uses the unwrapped level.
        this.deviceState.extraByte = (byte) level;
        // setPower also calls refresh, so refresh runs twice on this path.
        setPower(level > 0);
        refresh();
    }

    @Override
    public boolean isPowered() {
        if (this.deviceState == null) {
            return false;
        }
        return this.deviceState.powerByte.byteValue() == 35;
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
		return App.getInstance().getString(ResourceIds4.ceilingAssistTypeName);
	}
}
