/*
 * Protocol 169 variant of the A3 controller with its own tab order and a static check that
 * recognises instances of this class.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.CameraColorFragment;
import com.welrerio.wifi.R;
import com.welrerio.wifi.TimerFragment;
import com.welrerio.wifi.HsvBrightnessFragment;

import java.util.ArrayList;

import app.musicmode.ModeListFragment;
import app.musicmode.SymphonyControlFragment;
import fragment.NightFragment;
import app.musicmode.MusicModeFragment;

public class Ctrl_Mini_RGB_Symphony_new_0xA9 extends Ctrl_Mini_RGB_Symphony_new_0xA3 {
    @Override
    public int getProtocolType() {
        return 169;
    }

    /**
     * Uses the A7 ordering, with timer third and music before mode. Like A3, it appends the
     * settings tab when isFlagSet() is true, so the list holds six or seven tabs.
     */
    @Override
    public ArrayList getItems(boolean mixedKinds) {
        ArrayList<DeviceTab> tabs = new ArrayList<>();
        tabs.add(new DeviceTab(new NightFragment(), R.string.tab_title_night, R.drawable.tab_night));
        tabs.add(new DeviceTab(new SymphonyControlFragment(), R.string.tab_title_symphony, R.drawable.tab_symphony1));
        tabs.add(new DeviceTab(TimerFragment.newInstance(), R.string.tab_title_timer, R.drawable.tab_timer));
        tabs.add(new DeviceTab(new MusicModeFragment(), R.string.tab_title_music, R.drawable.tab_music));
        tabs.add(new DeviceTab(new ModeListFragment(), R.string.tab_title_mode, R.drawable.tab_mode));
        tabs.add(new DeviceTab(new CameraColorFragment(), R.string.tab_title_camera, R.drawable.tab_camera));
        if (isFlagSet()) {
            tabs.add(new DeviceTab(new HsvBrightnessFragment(), R.string.tab_title_settings, R.drawable.tab_setting_white));
        }
        return tabs;
    }

    // True only for an instance of this class that reports protocol type 169.
    public static boolean matches(BaseDeviceInfo deviceInfo) {
        // Since this class returns 169, any direct instance passes. The protocol check only
        // rejects a subclass that overrides getProtocolType, and null short-circuits to false.
        return deviceInfo != null && (deviceInfo instanceof Ctrl_Mini_RGB_Symphony_new_0xA9) && deviceInfo.getProtocolType() == 169;
    }

    /**
     * Returns exactly what matches returns for the same argument.
     */
    public static boolean isTypeOf(BaseDeviceInfo deviceInfo) {
        return matches(deviceInfo);
    }

    public Ctrl_Mini_RGB_Symphony_new_0xA9(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }
}
