/*
 * Describes a one-channel RGBW controller on protocol type 72, built on RGBDeviceInfo rather than
 * the RGBW base type. It uses the same packed wiring and sorting byte, option lists and
 * color/white exclusivity as the 0x06 type. When the state is a DeviceState2StandardLamp, the
 * wiring value goes through that state's brightness accessor instead of the byte. Busy status
 * comes from an AppSettings lookup by MAC address. The tab list is taken whole from
 * DeviceFactory.getAlternateTabs.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2StandardLamp;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.UserControl.ucPopupWiringSetting;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

import app.user.AppSettings;

import app.device.StatusReporter;
import app.device.ColorTempCapable;
import app.device.EntrySource;
import app.device.ItemListProvider;
import app.device.ItemsHolder;
import app.device.Readiness;

public class Ctrl_Mini_RGBW_Mic_0x48 extends RGBDeviceInfo implements ColorTempCapable, EntrySource, ItemListProvider, ItemsHolder, Readiness, StatusReporter {
    public Ctrl_Mini_RGBW_Mic_0x48(DeviceInfo deviceInfo) {
        super(deviceInfo);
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
        return 72;
    }

    @Override
    public boolean isStatePersistent() {
        return false;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.device_icon;
    }

    // High nibble holds the sorting type, low nibble the wiring type.
    @Override
    public void setSortingType(int sortingType) {
        DeviceState deviceState = this.deviceState;
        // As an example, wiringByte 0x13 with sortingType 5 gives 0x53. sortingType stays within
        // 0–15 for the result to fit bits 4–7, and deviceState must be non-null.
        deviceState.wiringByte = (sortingType << 4) + (deviceState.wiringByte & 15);
    }

    @Override
    public void setWiringType(int wiringType) {
        DeviceState deviceState = this.deviceState;
        // For a DeviceState2StandardLamp, the wiring value is stored through setBrightness, and
        // getWiringType reads it back the same way.
        if (deviceState instanceof DeviceState2StandardLamp) {
            ((DeviceState2StandardLamp) deviceState).setBrightness(wiringType);
        } else {
            // Clears the low nibble and adds the value, so 0x53 with wiringType 2 gives 0x52. A
            // value above 15 would carry into the sorting nibble.
            deviceState.wiringByte = (deviceState.wiringByte & 240) + wiringType;
        }
    }

    @Override
    public int getWiringType() {
        if (this.deviceState instanceof DeviceState2StandardLamp) {
            return ((DeviceState2StandardLamp) this.deviceState).getBrightness();
        }
        // Masks off the sorting nibble, so 0x52 reads back as 2.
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
    public boolean isBusy() {
        // Busy whenever AppSettings holds an entry under this device's MAC address.
        return AppSettings.getInstance().contains(getMacAddress());
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean isOnline2() {
        return true;
    }

    @Override
    public int getSupportedFlags() {
        // The constant flag set is chosen by whether the mapped wiring type is 2.
        if (getMappedWiringType() == 2) {
            return 402653184;
        }
        return 419430400;
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // Wiring type 2 keeps color and white exclusive, so a new color zeroes white through the
        // parent setter. Using the parent setter keeps this class's setWhiteValue from then
        // zeroing the color.
        if (getMappedWiringType() == 2) {
            super.setWhiteValue(0);
        }
    }

    @Override
    public void setBrightness(int brightness) {
        super.setBrightness(brightness);
        // A brightness change also zeroes white in wiring type 2.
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
        // Three labels with values 1 to 3, shown through ucPopupWiringSetting list items.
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
        // The codes differ by version under the same two labels: 3 and 2 when isVersionAtLeast11
        // holds, 4 and 6 otherwise.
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
        // Mapped wiring type 3 offers modes 8 and 5, while other wiring types offer 2, 3 and 5.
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
        // Bits 4–7 are shifted down, so 0x52 gives sorting type 5.
        return (this.deviceState.wiringByte & 240) >> 4;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.device_type_rgbw_mic);
    }

    @Override
    public boolean isValid() {
        // Valid only below LED version 4.
        return !hasItems();
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean extended) {
        ArrayList list = new ArrayList();
        // The boolean passed to DeviceFactory.getAlternateTabs is true only for mapped wiring type
        // 3, and the extended flag goes through unchanged.
        if (getMappedWiringType() == 3) {
            return DeviceFactory.getAlternateTabs(extended, true);
        }
        return DeviceFactory.getAlternateTabs(extended, false);
    }

    @Override
    public void setWhiteValue(int whiteValue) {
        super.setWhiteValue(whiteValue);
        // Setting white in wiring type 2 zeroes the color through the parent setter. This class's
        // setColor is avoided because it would clear the white just set.
        if (getMappedWiringType() == 2) {
            super.setColor(0);
        }
    }

    // Not implemented for this device type.
    protected void refresh() {
        throw new AbstractMethodError();
    }
}
