/*
 * Reuses the 0x06 RGBW controller with protocol type 39 and a wiring type fixed at 4. Its tab list
 * branches on that fixed wiring type instead of the mapped one.
 */
package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.RgbDiyFragment;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.RgbUnitizeDiyFragment;
import com.welrerio.wifi.CandleModeFragment2;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.HsvBrightnessFragment;

import java.util.ArrayList;

public class Ctrl_Mini_RGBW_0x27 extends Ctrl_Mini_RGBW_0x06 {
    public Ctrl_Mini_RGBW_0x27(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public int getProtocolType() {
        return 39;
    }

    @Override
    public int getWiringType() {
        return 4;
    }

    @Override
    public ArrayList getItems(boolean extended) {
        ArrayList list = new ArrayList();
        // getWiringType here always returns 4, so the RgbDiyFragment and HSV brightness tabs are
        // the ones built. The other branch runs only if a subclass overrides getWiringType.
        if (getWiringType() == 4) {
            RgbDiyFragment rgbDiyFragment = new RgbDiyFragment();
            list.add(new DeviceTab(rgbDiyFragment, ResourceIds4.tab_color, ResourceIds.tab_color_icon));
            list.add(new DeviceTab(new HsvBrightnessFragment(), ResourceIds4.tab_hsv_brightness, ResourceIds.tab_hsv_brightness_icon));
        } else {
            RgbUnitizeDiyFragment colorPickerFragment = new RgbUnitizeDiyFragment();
            list.add(new DeviceTab(colorPickerFragment, ResourceIds4.tab_color, ResourceIds.tab_color_icon));
        }
        // The candle tab and the common tabs follow in the same order as in the parent.
        list.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.tab_candle, ResourceIds.tab_candle_icon));
        DeviceFactory.addCommonTabs(list, extended);
        return list;
    }
}
