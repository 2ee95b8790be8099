/*
 * Protocol 167 variant of the A3 controller that differs only in its tab list.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.CameraColorFragment;
import com.welrerio.wifi.R;
import com.welrerio.wifi.TimerFragment;

import java.util.ArrayList;

import app.musicmode.ModeListFragment;
import app.musicmode.SymphonyControlFragment;
import fragment.NightFragment;
import app.musicmode.MusicModeFragment;

public class Ctrl_Mini_RGB_Symphony_new_0xA7 extends Ctrl_Mini_RGB_Symphony_new_0xA3 {
    @Override
    public int getProtocolType() {
        return 167;
    }

    /**
     * Ignores mixedKinds and always returns six tabs. Timer moves up to third, music comes before
     * mode, and no settings tab is added because isFlagSet() is never consulted. Each call creates
     * new fragment instances.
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
        return tabs;
    }

    public Ctrl_Mini_RGB_Symphony_new_0xA7(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }
}
