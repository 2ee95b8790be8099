package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_0xa1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home list: a tap on a device opens its control screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MainListFragmentTest {

    @Test
    public void symphonyWithUnsetModeOpensItsControlAfterTheIcSetting() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        MainListFragment list = (MainListFragment) main.getSupportFragmentManager().findFragmentById(ResIds.contentFrame);
        DeviceInfo info = new DeviceInfo();
        info.setName("ACCF23A10001");
        info.setModuleType("AK001-ZJ21411");
        Ctrl_Mini_RGB_Symphony_0xa1 light = new Ctrl_Mini_RGB_Symphony_0xa1(info);
        light.setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);

        list.adapterListener.onDeviceSelected(light);
        View popup = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        popup.findViewById(ViewIds.btn_confirm).performClick();

        Intent control = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTabForRGB.class.getName(), control.getComponent().getClassName());
        assertEquals(161, control.getIntExtra("DEVICE_TYPE", 0));
    }
}
