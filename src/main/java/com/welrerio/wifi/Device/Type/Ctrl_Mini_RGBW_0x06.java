/*
 * Describes a one-channel RGBW controller to the app through its labels, option lists, tab pages,
 * status mode and brightness text. Wiring and sorting share one packed byte in
 * deviceState.wiringByte. When the state is a DeviceState2StandardLamp, the wiring value goes
 * through that state's brightness accessor instead. The mapped wiring type steers several answers.
 * At 2, the setters keep color and white exclusive, and the status and brightness text report
 * whichever one is lit. At 3, the mode list and color tabs switch to an alternate set. The 0x20,
 * 0x26 and 0x27 types extend this class and fix their own protocol and wiring types.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBWBothDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.UserControl.ucPopupWiringSetting;
import com.welrerio.wifi.RgbDiyFragment;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.RgbUnitizeDiyFragment;
import com.welrerio.wifi.CandleModeFragment2;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.HsvBrightnessFragment;

import java.util.ArrayList;

import app.util.ColorUtils;

import app.device.ColorTempCapable;
import app.device.EntrySource;
import app.device.ItemListProvider;
import app.device.ItemsHolder;
import app.device.Readiness;

public class Ctrl_Mini_RGBW_0x06 extends RGBWBothDeviceInfo implements ColorTempCapable, EntrySource, ItemListProvider, ItemsHolder, Readiness {
    public Ctrl_Mini_RGBW_0x06(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public String getFullBrightnessText() {
        // A null state yields the fixed text Offline instead of a percentage.
        DeviceState deviceState = this.deviceState;
        if (deviceState == null) {
            return "Offline";
        }
        // Only mapped wiring type 2 builds its text here; every other wiring type uses the
        // parent's text.
        if (getMappedWiringType() == 2) {
            float colorBrightness = ColorUtils.getBrightness(getColor());
            // White is scaled from 0–255 to a fraction, so 128 gives 0.502 and shows as 50%.
            float whiteLevel = ((float) getWhiteLevel()) / 255.0f;
            // White wins whenever it is above zero, and the color's brightness, treated as a 0–1
            // fraction, is shown only when white is fully off. This matches the setters below,
            // which leave only one of the two lit in this wiring type.
            if (whiteLevel > 0.0f) {
                return App.getInstance().getString(ResourceIds4.brightness_label) + Math.round(whiteLevel * 100.0f) + "%";
            }
            return App.getInstance().getString(ResourceIds4.brightness_label) + Math.round(colorBrightness * 100.0f) + "%";
        }
        return super.getFullBrightnessText();
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_RGB_WARM;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_name);
    }

    @Override
    public boolean isRemoteMode() {
        return true;
    }

    @Override
    public int getMaxChannels() {
        return 1;
    }

    @Override
    public int getDefaultWiringType() {
        return 6;
    }

    @Override
    public int getProtocolType() {
        return 6;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        // Returns a drawable resource id from ResourceIds, not a computed count.
        return ResourceIds.device_icon;
    }

    // High nibble holds the sorting type, low nibble the wiring type.
    @Override
    public void setSortingType(int sortingType) {
        DeviceState deviceState = this.deviceState;
        // Shifts the sorting type into bits 4–7 and keeps bits 0–3, so wiringByte 0x35 with
        // sortingType 2 becomes 0x25. sortingType must stay within 0–15 to fit the nibble, and
        // deviceState must be non-null.
        deviceState.wiringByte = (sortingType << 4) + (deviceState.wiringByte & 15);
    }

    @Override
    public void setWiringType(int wiringType) {
        DeviceState deviceState = this.deviceState;
        // A DeviceState2StandardLamp keeps the wiring value in its brightness field rather than in
        // wiringByte, and getWiringType branches the same way to read it back.
        if (deviceState instanceof DeviceState2StandardLamp) {
            ((DeviceState2StandardLamp) deviceState).setBrightness(wiringType);
        } else {
            // Clears the low nibble and adds the new value, so 0x25 with wiringType 6 becomes
            // 0x26. The sum stays within the low nibble only for wiringType 0–15; a larger value
            // carries into the sorting bits.
            deviceState.wiringByte = (deviceState.wiringByte & 240) + wiringType;
        }
    }

    @Override
    public int getWiringType() {
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            return ((DeviceState2StandardLamp) this.deviceState).getBrightness();
        }
        // Masks off the sorting nibble, so 0x26 reads back as 6.
        return this.deviceState.wiringByte & 15;
    }

    @Override
    public boolean hasItems() {
        // Items are reported from LED version 4 up, and isValid returns the inverse of this.
        if (getLedVersion() >= 4) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public int getSupportedFlags() {
        if (getMappedWiringType() == 2) {
            // The flag sets are constants, and wiring type 2 gets a different set than every other
            // wiring type.
            return 402653184;
        }
        return 419430400;
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // In mapped wiring type 2, color and white are exclusive, so a new color zeroes white. The
        // parent setter is called because this class's setWhiteValue would in turn zero the color
        // just set.
        if (getMappedWiringType() == 2) {
            super.setWhiteValue(0);
        }
    }

    @Override
    public void setBrightness(int brightness) {
        super.setBrightness(brightness);
        // A brightness change likewise zeroes white in wiring type 2.
        if (getMappedWiringType() == 2) {
            super.setWhiteValue(0);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public ArrayList getItems() {
        ArrayList list = new ArrayList();
        list.add(Integer.valueOf(1));
        list.add(Integer.valueOf(2));
        list.add(Integer.valueOf(3));
        list.add(Integer.valueOf(4));
        return list;
    }

    @Override
    public ArrayList getEntries() {
        ArrayList list = new ArrayList();
        // Each ucPopupWiringSetting.ListItemValue pairs a value with its display label, in the
        // order 1, 2, 3.
        list.add(new ucPopupWiringSetting.ListItemValue(1, "RGBW"));
        list.add(new ucPopupWiringSetting.ListItemValue(2, "GRBW"));
        list.add(new ucPopupWiringSetting.ListItemValue(3, "BRGW"));
        return list;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public ArrayList getRecords() {
        ArrayList list = new ArrayList();
        // The same two labels carry different numeric codes depending on isVersionAtLeast11: 3 and
        // 2 when it holds, 4 and 6 otherwise. The remaining five arguments are all zero.
        if (isVersionAtLeast11()) {
            list.add(new SymphonyICTypeItem(3, "RGB & W", 0, 0, 0, 0, 0));
            list.add(new SymphonyICTypeItem(2, "RGB / W", 0, 0, 0, 0, 0));
        } else {
            list.add(new SymphonyICTypeItem(4, "RGB & W", 0, 0, 0, 0, 0));
            list.add(new SymphonyICTypeItem(6, "RGB / W", 0, 0, 0, 0, 0));
        }
        return list;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList list = new ArrayList();
        // Mapped wiring type 3 offers modes 8 and 5, while any other wiring type offers 2, 3 and
        // 5, each with a localized name.
        if (getMappedWiringType() == 3) {
            list.add(new ListValueItem(8, App.getInstance().getString(ResourceIds4.mode_8_name)));
            list.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_5_name)));
        } else {
            list.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_2_name)));
            list.add(new ListValueItem(3, App.getInstance().getString(ResourceIds4.mode_3_name)));
            list.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_5_name)));
        }
        return list;
    }

    @Override
    public int getSortingType() {
        // Masks bits 4–7 and shifts them down, so 0x25 gives sorting type 2.
        return (this.deviceState.wiringByte & 240) >> 4;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.device_type_rgbw);
    }

    @Override
    public boolean isValid() {
        // Valid only below LED version 4.
        return !hasItems();
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        // Without a state, NONE is returned before any further checks run.
        if (this.deviceState == null) {
            return BaseDeviceInfo.StatusModeType.StatusModeType_NONE;
        }
        // In wiring type 2, state codes 97, 98 and 99 resolve to Warm or RGB by the white level,
        // and any other code is Dynamic.
        if (getMappedWiringType() == 2) {
            if (getStateCode() == 97 || getStateCode() == 98 || getStateCode() == 99) {
                // Both levels are rounded to whole percent, so a raw value of 1 (0.39%) rounds to
                // 0 and counts as off. Any visible white reports Warm; otherwise the state is
                // reported as RGB.
                int whitePercent = Math.round((((float) getWhiteLevel()) * 100.0f) / 255.0f);
                if (whitePercent > 0) {
                    return BaseDeviceInfo.StatusModeType.StatusModeType_Warm;
                }
                return BaseDeviceInfo.StatusModeType.StatusModeType_RGB;
            }
            return BaseDeviceInfo.StatusModeType.StatusModeType_Dynamic;
        } else if (getStateCode() == 97 || getStateCode() == 98 || getStateCode() == 99) {
            return BaseDeviceInfo.StatusModeType.StatusModeType_RGB_W_Both;
        } else {
            return BaseDeviceInfo.StatusModeType.StatusModeType_Dynamic;
        }
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean extended) {
        ArrayList list = new ArrayList();
        // Wiring type 3 gets a color tab plus an HSV brightness tab; other wiring types get a
        // single RgbUnitizeDiyFragment color tab.
        if (getMappedWiringType() == 3) {
            RgbDiyFragment rgbDiyFragment = new RgbDiyFragment();
            list.add(new DeviceTab(rgbDiyFragment, ResourceIds4.tab_color, ResourceIds.tab_color_icon));
            list.add(new DeviceTab(new HsvBrightnessFragment(), ResourceIds4.tab_hsv_brightness, ResourceIds.tab_hsv_brightness_icon));
        } else {
            list.add(new DeviceTab(new RgbUnitizeDiyFragment(), ResourceIds4.tab_color, ResourceIds.tab_color_icon));
        }
        // The candle tab always follows the color tabs, and DeviceFactory.addCommonTabs appends
        // its tabs last, with the extended flag passed through.
        list.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.tab_candle, ResourceIds.tab_candle_icon));
        DeviceFactory.addCommonTabs(list, extended);
        return list;
    }

    @Override
    public void setWhiteValue(int whiteValue) {
        super.setWhiteValue(whiteValue);
        // Setting white in wiring type 2 zeroes the color through the parent setter. This class's
        // setColor is avoided because it would zero the white just stored.
        if (getMappedWiringType() == 2) {
            super.setColor(0);
        }
    }
}
