/*
 * Protocol 164 variant of the A3 controller that keeps every inherited answer except its protocol
 * number and the fragment used for the music tab.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.CameraColorFragment;
import com.welrerio.wifi.R;
import com.welrerio.wifi.TimerFragment;
import com.welrerio.wifi.HsvBrightnessFragment;

import java.util.ArrayList;

import app.musicmode.ModeListFragment;
import app.musicmode.SymphonyControlFragment;
import fragment.NightFragment;
import app.musicmode.MusicFragment;

public class Ctrl_Mini_RGB_Symphony_new_0xA4 extends Ctrl_Mini_RGB_Symphony_new_0xA3 {
    @Override
    public int getProtocolType() {
        return 164;
    }

    /**
     * Same tabs, order and isFlagSet() condition as the A3 parent, giving six or seven tabs,
     * except that the music tab is built from MusicFragment rather than MusicModeFragment. Because
     * the whole list is rebuilt here, later changes to A3's tabs don't reach this class.
     */
    @Override
    public ArrayList getItems(boolean mixedKinds) {
        ArrayList<DeviceTab> tabs = new ArrayList<>();
        tabs.add(new DeviceTab(new NightFragment(), R.string.tab_title_night, R.drawable.tab_night));
        tabs.add(new DeviceTab(new SymphonyControlFragment(), R.string.tab_title_symphony, R.drawable.tab_symphony1));
        tabs.add(new DeviceTab(new ModeListFragment(), R.string.tab_title_mode, R.drawable.tab_mode));
        tabs.add(new DeviceTab(new MusicFragment(), R.string.tab_title_music, R.drawable.tab_music));
        tabs.add(new DeviceTab(TimerFragment.newInstance(), R.string.tab_title_timer, R.drawable.tab_timer));
        tabs.add(new DeviceTab(new CameraColorFragment(), R.string.tab_title_camera, R.drawable.tab_camera));
        if (isFlagSet()) {
            tabs.add(new DeviceTab(new HsvBrightnessFragment(), R.string.tab_title_settings, R.drawable.tab_setting_white));
        }
        return tabs;
    }

    public Ctrl_Mini_RGB_Symphony_new_0xA4(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }
}
