/*
 * Models an RGB plus dual-white controller on protocol type 7 that packs its wiring type into the
 * low four bits of a config byte and its sorting type into the high four. A
 * DeviceState2StandardLamp instead keeps the wiring type itself. When the mapped wiring type is 4,
 * colour and white are exclusive, so each setter clears the other side through the superclass
 * setters. In that case the brightness text, status mode and flags are also computed differently.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.CandleModeFragment2;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.CctFragment;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBCWBothDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.RgbDiyFragment;
import com.welrerio.wifi.RgbFragment;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.UserControl.ucPopupWiringSetting;
import app.util.ColorUtils;

import java.util.ArrayList;

import app.device.ColorTempCapable;
import app.device.CctCapable;
import app.device.EntrySource;
import app.device.ItemListProvider;
import app.device.ItemsHolder;
import app.device.Readiness;

public class Ctrl_Mini_RGBCW_0x07 extends RGBCWBothDeviceInfo implements CctCapable, ItemListProvider, EntrySource, Readiness, ColorTempCapable, ItemsHolder
{
	public Ctrl_Mini_RGBCW_0x07(DeviceInfo deviceInfo) {
		super(deviceInfo);
	}

    @Override
    public String getFullBrightnessText() {
        if (this.deviceState == null) {
            return "Offline";
        }
        // Any mapped wiring type other than 4 keeps the superclass text.
        if (getMappedWiringType() != 4) {
            return super.getFullBrightnessText();
        }
        float colorBrightness = ColorUtils.getBrightness(getCurrentColor());
        // Each white channel is rounded to a percentage separately and then added, so white 128
        // gives 50 and brightness 64 gives 25, showing 75%.
        float wl = Math.round((getWhiteLevel() * 100) / 255.0f) + Math.round((getBrightness() * 100) / 255.0f);
        if (wl > 0.0f) {
            return App.getInstance().getString(ResourceIds4.brightnessLabel) + Math.round(wl) + "%";
        }
        // With both white channels at zero, the colour's own brightness is shown, so 0.5 becomes
        // 50%.
        return App.getInstance().getString(ResourceIds4.brightnessLabel) + Math.round(100.0f * colorBrightness) + "%";
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_RGB_CCT;
    }

	@Override
	public String getModelName() {
		return App.getInstance().getString(ResourceIds4.modelName);
	}

	@Override
	public boolean isRemoteMode() {
		return true;
	}

	@Override
	public int getDefaultWiringType() {
		return 7;
	}

	@Override
	public int getProtocolType() {
		return 7;
	}

	@Override
	public boolean isStatePersistent() {
		return false;
	}

	@Override
	public int getChannelCount() {
		return ResourceIds.deviceImage;
	}

	// Sorting type lives in the high nibble of the config byte
	@Override
	public void setSortingType(int sortingType) {
		// sortingType is not masked, so it must be 0..15. For example, 3 with a config byte of
		// 0x25 gives 0x30 + 0x05 = 0x35, which keeps the wiring type.
		this.deviceState.configByte = (sortingType << 4) + (this.deviceState.configByte & 0x0F);
	}

	// Wiring type lives in the low nibble of the config byte
	@Override
	public void setWiringType(int type) {
		// A DeviceState2StandardLamp stores the wiring type through setBrightness, and
		// getWiringType reads it back through getBrightness, so the two methods must keep this
		// pairing.
		if (this.deviceState instanceof DeviceState2StandardLamp) {
			((DeviceState2StandardLamp) this.deviceState).setBrightness(type);
		} else {
			// The sorting type in the high nibble is kept, and type must fit in four bits: 7 on
			// 0x35 gives 0x37.
			this.deviceState.configByte = (this.deviceState.configByte & 0xF0) + type;
		}
	}

	@Override
	public boolean hasItems() {
		return getLedVersion() >= 3;
	}

	@Override
	public void setWhiteLevels(int firstLevel, int secondLevel) {
        // Mode byte 97 is one of the three state codes that getStatusModeType treats as a static
        // state.
        this.deviceState.modeByte = (byte) 97;
        this.deviceState.whiteLevelByte1 = (byte) firstLevel;
        this.deviceState.whiteLevelByte2 = (byte) secondLevel;
        if (getMappedWiringType() == 4) {
            // super.setColor is used because this class's setColor would also call the white and
            // brightness setters with 0.
            super.setColor(0);
        }
    }

	@Override
	public int getSupportedFlags() {
        if (getMappedWiringType() == 4) {
            return 1006632960;
        }
        return 1040187392;
    }

	// In wiring type 4 colour and white are exclusive: setting one clears the other
	@Override
	public void setColor(int value) {
        super.setColor(value);
        if (getMappedWiringType() == 4) {
            // The superclass setters are used because the overrides here would call setColor(0) in
            // turn and clear the colour just set.
            super.setWhiteValue(0);
            super.setBrightness(0);
        }
    }

	@Override
	public void setBrightness(int value) {
        super.setBrightness(value);
        if (getMappedWiringType() == 4) {
            // Clearing the colour keeps brightness and colour from both being active in wiring
            // type 4.
            super.setColor(0);
        }
    }

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public ArrayList getItems() {
		ArrayList itemList = new ArrayList();
		itemList.add(Integer.valueOf(1));
		itemList.add(Integer.valueOf(2));
		itemList.add(Integer.valueOf(3));
		itemList.add(Integer.valueOf(4));
		itemList.add(Integer.valueOf(5));
		return itemList;
	}

	@Override
	public ArrayList getEntries() {
        // Ids 1 to 15 all fit the four-bit field written by setWiringType, and each id is paired
        // with a five-letter order label.
        ArrayList wiringOrders = new ArrayList();
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(1, "RGBCW"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(2, "GRBCW"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(3, "BRGCW"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(4, "RGBWC"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(5, "GRBWC"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(6, "BRGWC"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(7, "WRGBC"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(8, "WGRBC"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(9, "WBRGC"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(10, "CRGBW"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(11, "CGRBW"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(12, "CBRGW"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(13, "WCRGB"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(14, "WCGRB"));
        wiringOrders.add(new ucPopupWiringSetting.ListItemValue(15, "WCBRG"));
        return wiringOrders;
    }

	@Override
	public boolean isLocked() {
		return true;
	}

	@Override
	public int getMaxChannels() {
		return 1;
	}

	@Override
	public ArrayList getRecords() {
		ArrayList records = new ArrayList();
		// Both branches offer id 5 first. The second record has the same label but uses id 4 from
		// version 11 on and id 7 before it.
		if (isVersionAtLeast11()) {
			records.add(new SymphonyICTypeItem(5, "RGB & CCT", 0, 0, 0, 0, 0));
			records.add(new SymphonyICTypeItem(4, "RGB / CCT", 0, 0, 0, 0, 0));
		} else {
			records.add(new SymphonyICTypeItem(5, "RGB & CCT", 0, 0, 0, 0, 0));
			records.add(new SymphonyICTypeItem(7, "RGB / CCT", 0, 0, 0, 0, 0));
		}
		return records;
	}

	@Override
	public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        modes.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.modeLabelStatic)));
        modes.add(new ListValueItem(4, App.getInstance().getString(ResourceIds4.modeLabelAuto)));
        modes.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.modeLabelDynamic)));
        return modes;
    }

	@Override
	public int getSortingType() {
		// Reads back the high nibble written by setSortingType, so 0x35 gives 3.
		return (this.deviceState.configByte & 0xF0) >> 4;
	}

	@Override
	public boolean isValid() {
		// True exactly when hasItems is false, that is, when the LED version is below 3.
		return !hasItems();
	}

	@Override
	public StatusModeType getStatusModeType() {
        if (this.deviceState == null) {
            return StatusModeType.StatusModeType_NONE;
        }
        if (getMappedWiringType() == 4) {
            // Only state codes 97, 98 and 99 count as static; any other code is reported as
            // dynamic in every wiring type.
            if (getStateCode() != 97 && getStateCode() != 98 && getStateCode() != 99) {
                return StatusModeType.StatusModeType_Dynamic;
            }
            // Levels are rounded to percent first. A white level of 1 gives 0.39, which rounds to
            // 0 and still counts as RGB, while a level of 2 gives 0.78, which rounds to 1 and
            // yields CCT.
            int wl = Math.round((getWhiteLevel() * 100) / 255.0f);
            int bl = Math.round((getBrightness() * 100) / 255.0f);
            if (wl > 0 || bl > 0) {
                return StatusModeType.StatusModeType_CCT;
            }
            return StatusModeType.StatusModeType_RGB;
        } else if (getStateCode() == 97 || getStateCode() == 98 || getStateCode() == 99) {
            return StatusModeType.StatusModeType_RGB;
        } else {
            return StatusModeType.StatusModeType_Dynamic;
        }
    }

	@Override
	public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

	@Override
	public ArrayList getItems(boolean isAddTab) {
        ArrayList itemList = new ArrayList();
        if (getMappedWiringType() == 5) {
            BaseFragment rgbFragment;
            new RgbDiyFragment();
            if ("blev2".equals("blev2")) {
                rgbFragment = new RgbDiyFragment();
            } else {
                rgbFragment = new RgbFragment();
            }
            itemList.add(new DeviceTab(rgbFragment, ResourceIds4.tabRgbName, ResourceIds.tabRgbImage));
        } else {
            itemList.add(new DeviceTab(new RgbFragment(), ResourceIds4.tabRgbName, ResourceIds.tabRgbImage));
        }
        // The CCT and mode tabs follow the RGB tab in every wiring type, and DeviceFactory then
        // appends the common tabs according to isAddTab.
        itemList.add(new DeviceTab(new CctFragment(), ResourceIds4.tabCctName, ResourceIds.tabCctImage));
        itemList.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.tabModeName, ResourceIds.tabModeImage));
        DeviceFactory.addCommonTabs(itemList, isAddTab);
        return itemList;
    }

	@Override
	public void setWhiteValue(int value) {
        super.setWhiteValue(value);
        // This mirrors setColor: writing white clears the colour, so wiring type 4 never has both
        // active at once.
        if (getMappedWiringType() == 4) {
            super.setColor(0);
        }
    }

	@Override
	public String getDeviceTypeName() {
		return App.getInstance().getString(ResourceIds4.rgbTypeName);
	}

	@Override
	public int getWiringType() {
        // Reads from wherever setWiringType wrote: the lamp state's brightness field or the low
        // nibble of the config byte.
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            return ((DeviceState2StandardLamp) this.deviceState).getBrightness();
        }
        return this.deviceState.configByte & 0x0F;
    }

	@Override
	public boolean isOnline() {
		return false;
	}
}
