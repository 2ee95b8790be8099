/*
 * Describes a one-channel RGB controller on protocol type 8, with fixed answers for remote mode,
 * persistence and online state. The sorting type is packed into the high nibble of
 * deviceState.wiringByte, read and written with masks that leave the low nibble alone. Items are
 * reported from LED version 4, and validity is the inverse of that. Busy status comes from an
 * AppSettings lookup by MAC address, and the tab list is empty.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ucPopupWiringSetting;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

import app.user.AppSettings;

import app.device.StatusReporter;
import app.device.EntrySource;
import app.device.Readiness;
import app.device.ItemsHolder;

public class Ctrl_Mini_RGB_Mic_0x08 extends RGBDeviceInfo implements EntrySource, ItemsHolder, StatusReporter, Readiness {
    public Ctrl_Mini_RGB_Mic_0x08(DeviceInfo deviceInfo) {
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
    public int getProtocolType() {
        return 8;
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
        // As an example, sortingType 1 with wiringByte 0x03 gives 0x13; values above 15 would
        // reach past bit 7. A non-null deviceState is required.
        deviceState.wiringByte = (sortingType << 4) + (deviceState.wiringByte & 15);
    }

    @Override
    public boolean hasItems() {
        // Items are reported from LED version 4 up.
        if (getLedVersion() >= 4) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isBusy() {
        // Busy whenever AppSettings holds this device's MAC address, with no version check.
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
        return 268435456;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public ArrayList getItems() {
        // Values 1–3, matching the three entry values in getEntries.
        ArrayList list = new ArrayList();
        list.add(Integer.valueOf(1));
        list.add(Integer.valueOf(2));
        list.add(Integer.valueOf(3));
        return list;
    }

    @Override
    public ArrayList getEntries() {
        ArrayList list = new ArrayList();
        list.add(new ucPopupWiringSetting.ListItemValue(1, "RGB"));
        list.add(new ucPopupWiringSetting.ListItemValue(2, "GRB"));
        list.add(new ucPopupWiringSetting.ListItemValue(3, "BRG"));
        return list;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList list = new ArrayList();
        // Offers modes 2 and 5 only, with no dependence on the wiring type.
        list.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_2_name)));
        list.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_5_name)));
        return list;
    }

    @Override
    public int getSortingType() {
        // Bits 4–7 are shifted down, so 0x13 gives sorting type 1.
        return (this.deviceState.wiringByte & 240) >> 4;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.device_type_rgb);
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
        // No tabs; each call returns a new empty list.
        return new ArrayList();
    }

    // Not implemented for this device type.
    protected void refresh() {
        throw new AbstractMethodError();
    }
}
