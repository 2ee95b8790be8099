/*
 * Describes the newer symphony RGB controller with protocol 162 and is the parent of the A3
 * family, which reuse its constant capability answers. Most queries return fixed values, while the
 * LED version inherited from the base class decides activity and state persistence.
 * getProtocolType feeds the displayed type name, so a subclass that only changes its protocol
 * number also changes that name. getItems builds the tab set fresh on each call, with one tab
 * gated on isFlagSet().
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBNewSymphonyDeviceInfo;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.activity.NewSymphony.NewSymphonyActivity;
import com.welrerio.wifi.R;
import com.welrerio.wifi.HsvBrightnessFragment;

import java.util.ArrayList;

import app.musicmode.ModeListFragment;
import fragment.NightFragment;
import app.musicmode.MusicModeFragment;
import app.musicmode.SymphonyBitmapFragment;
import app.musicmode.SymphonyControlFragment;

import app.device.Readiness;
import app.device.ExtendedDevice;
import app.device.ColorTempCapable;

public class Ctrl_Mini_RGB_Symphony_new_0xa2 extends RGBNewSymphonyDeviceInfo implements ExtendedDevice, Readiness, ColorTempCapable {
    @Override
    public boolean supportsBasicCommands() {
        return false;
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(R.string.symphony_model_name);
    }

    @Override
    public boolean isRemoteMode() {
        return true;
    }

    @Override
    public int getProtocolType() {
        return 162;
    }

    /**
     * LED version 3 or below gives true; 4 or above gives false.
     */
    @Override
    public boolean isStatePersistent() {
        return getLedVersion() < 4;
    }

    @Override
    public int getChannelCount() {
        return R.drawable.tab_device_aeon;
    }

    @Override
    public int getSupportedFlags() {
        return 0;
    }

    /**
     * Active from LED version 2 upward: version 1 gives false and version 2 gives true. A3
     * overrides this to always return false, and its subclasses inherit that.
     */
    @Override
    public boolean isActive() {
        return getLedVersion() > 1;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getMaxChannels() {
        return 1;
    }

    /**
     * Builds a new list on each call with mode values 2 and 5 and their localized labels; A3
     * overrides this with the same two entries.
     */
    @Override
    public ArrayList getModeList() {
        ArrayList<ListValueItem> modes = new ArrayList<>();
        modes.add(new ListValueItem(2, App.getInstance().getString(R.string.mode_option_2)));
        modes.add(new ListValueItem(5, App.getInstance().getString(R.string.mode_option_5)));
        return modes;
    }

    @Override
    public Class getDeviceClass() {
        return NewSymphonyActivity.class;
    }

    @Override
    public BaseDeviceInfo.StatusModeType getStatusModeType() {
        return BaseDeviceInfo.StatusModeType.StatusModeType_NONE;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    /**
     * mixedKinds is ignored. Five tabs are always present, including the bitmap tab that the A3
     * family drops, and the settings tab is appended last only when isFlagSet() is true.
     */
    @Override
    public ArrayList getItems(boolean mixedKinds) {
        ArrayList<DeviceTab> tabs = new ArrayList<>();
        tabs.add(new DeviceTab(new NightFragment(), R.string.tab_title_night, R.drawable.tab_night));
        tabs.add(new DeviceTab(new SymphonyControlFragment(), R.string.tab_title_symphony, R.drawable.tab_symphony1));
        tabs.add(new DeviceTab(new ModeListFragment(), R.string.tab_title_mode, R.drawable.tab_mode));
        tabs.add(new DeviceTab(new SymphonyBitmapFragment(), R.string.tab_title_symphony_bitmap, R.drawable.tab_symphony9));
        tabs.add(new DeviceTab(new MusicModeFragment(), R.string.tab_title_music, R.drawable.tab_music));
        if (isFlagSet()) {
            tabs.add(new DeviceTab(new HsvBrightnessFragment(), R.string.tab_title_settings, R.drawable.tab_setting_white));
        }
        return tabs;
    }

    // Type name followed by the protocol type in upper-case hex.
    @Override
    public String getDeviceTypeName() {
        // For 162, Integer.toHexString gives "a2", upper-cased to "A2", so the result is the
        // localized name followed by (A2). Subclasses get their own suffix, such as (A3) for 163.
        return App.getInstance().getString(R.string.new_symphony_device_type) + "(" + Integer.toHexString(getProtocolType()).toUpperCase() + ")";
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    // The strip's point count, which both the scene and the picture streams size their frames by.
    public int getPixelCount() {
        return getPointCount();
    }

    /**
     * Returns the point count, the same value getPixelCount returns.
     */
    public int getSceneSpeed() {
        return getPointCount();
    }

    public Ctrl_Mini_RGB_Symphony_new_0xa2(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    // Not implemented for this device type; the base class never calls it.
    protected void refresh() {
        throw new AbstractMethodError();
    }
}
