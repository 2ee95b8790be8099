/*
 * Describes a one-channel RGB controller on protocol type 51. Its default, persistence, item,
 * validity and online answers each switch at a reported LED version threshold. The sorting type is
 * packed into the high nibble of deviceState.wiringByte. Busy status is true outright when
 * isOnline2 is false, and otherwise comes from an AppSettings lookup by MAC address. It offers
 * three labeled entries (RGB, GRB, BRG), two modes and no tabs.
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

public class Ctrl_Mini_RGB_0x33 extends RGBDeviceInfo implements EntrySource, ItemsHolder, StatusReporter, Readiness {
    public Ctrl_Mini_RGB_0x33(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public boolean isEnabledByDefault() {
        // Enabled by default from LED version 4 up.
        return getLedVersion() > 3;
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
        return 51;
    }

    @Override
    public boolean isStatePersistent() {
        // Persistent only before LED version 7, so version 6 gives true and version 7 gives false.
        return getLedVersion() < 7;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.device_icon;
    }

    // High nibble holds the sorting type, low nibble the wiring type.
    @Override
    public void setSortingType(int sortingType) {
        DeviceState deviceState = this.deviceState;
        // As an example, sortingType 3 over wiringByte 0x02 gives 0x32. Keep sortingType within
        // 0–15.
        deviceState.wiringByte = (sortingType << 4) + (deviceState.wiringByte & 15);
    }

    @Override
    public boolean hasItems() {
        // Items start at LED version 11.
        if (getLedVersion() >= 11) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isBusy() {
        // Below LED version 6, isOnline2 is false and the device counts as busy without a lookup.
        // From version 6 on, it is busy only if AppSettings holds its MAC address.
        if (isOnline2()) {
            return AppSettings.getInstance().contains(getMacAddress());
        }
        return true;
    }

    @Override
    public boolean isOnline() {
        return false;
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
        list.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_2_name)));
        list.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_5_name)));
        return list;
    }

    @Override
    public int getSortingType() {
        return (this.deviceState.wiringByte & 240) >> 4;
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.device_type_rgb);
    }

    @Override
    public boolean isValid() {
        // Valid only for LED versions 8 to 10: from 11 on, hasItems makes it false, and below 8
        // the version check does. Version 9 gives true, while 7 and 11 give false.
        boolean hasItems = hasItems();
        boolean valid = false;
        if (hasItems) {
            return false;
        }
        if (getLedVersion() >= 8) {
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean isOnline2() {
        // Reports online from LED version 6 up.
        if (getLedVersion() >= 6) {
            return true;
        }
        return false;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean extended) {
        // No tabs for this type; each call returns a new empty list.
        return new ArrayList();
    }

    // Not implemented for this device type.
    protected void refresh() {
        throw new AbstractMethodError();
    }
}
