/*
 * Refines the 0xa2 symphony controller for protocol 163. It inherits most capability answers and
 * replaces the settings screen, the activity check and the tab set. The inherited type name picks
 * up the new protocol number, so it ends in (A3).
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.activity.NewSymphony.SymphonySettingForA3;
import com.welrerio.wifi.CameraColorFragment;
import com.welrerio.wifi.R;
import com.welrerio.wifi.TimerFragment;
import com.welrerio.wifi.HsvBrightnessFragment;

import java.util.ArrayList;

import app.musicmode.ModeListFragment;
import fragment.NightFragment;
import app.musicmode.MusicModeFragment;
import app.musicmode.SymphonyControlFragment;

import app.device.ExtendedDevice;
import app.device.Readiness;
import app.device.ColorTempCapable;

public class Ctrl_Mini_RGB_Symphony_new_0xA3 extends Ctrl_Mini_RGB_Symphony_new_0xa2 implements ExtendedDevice, Readiness, ColorTempCapable {
    @Override
    public int getProtocolType() {
        return 163;
    }

    /**
     * Replaces the parent's LED-version test, so this type reports inactive whatever the LED
     * version is. Subclasses that don't override it do the same.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList<ListValueItem> modes = new ArrayList<>();
        modes.add(new ListValueItem(2, App.getInstance().getString(R.string.mode_option_2)));
        modes.add(new ListValueItem(5, App.getInstance().getString(R.string.mode_option_5)));
        return modes;
    }

    /**
     * Points to the A3 settings screen instead of the parent's activity; A4, A6, A7 and A9 inherit
     * this choice.
     */
    @Override
    public Class getDeviceClass() {
        return SymphonySettingForA3.class;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    /**
     * mixedKinds is ignored. Compared with the parent, the bitmap tab is gone and timer and camera
     * tabs follow music. The settings tab is appended last only when isFlagSet() is true, giving
     * six or seven tabs, and every call builds new fragments.
     */
    @Override
    public ArrayList getItems(boolean mixedKinds) {
        ArrayList<DeviceTab> tabs = new ArrayList<>();
        tabs.add(new DeviceTab(new NightFragment(), R.string.tab_title_night, R.drawable.tab_night));
        tabs.add(new DeviceTab(new SymphonyControlFragment(), R.string.tab_title_symphony, R.drawable.tab_symphony1));
        tabs.add(new DeviceTab(new ModeListFragment(), R.string.tab_title_mode, R.drawable.tab_mode));
        tabs.add(new DeviceTab(new MusicModeFragment(), R.string.tab_title_music, R.drawable.tab_music));
        tabs.add(new DeviceTab(TimerFragment.newInstance(), R.string.tab_title_timer, R.drawable.tab_timer));
        tabs.add(new DeviceTab(new CameraColorFragment(), R.string.tab_title_camera, R.drawable.tab_camera));
        if (isFlagSet()) {
            tabs.add(new DeviceTab(new HsvBrightnessFragment(), R.string.tab_title_settings, R.drawable.tab_setting_white));
        }
        return tabs;
    }

    public Ctrl_Mini_RGB_Symphony_new_0xA3(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }
}
