/*
 * Builds a dimmer from a device info whose name gives its identity and loads it with a parsed
 * 17-byte state. It then writes a brightness of 255 through setBrightness and checks that
 * getBrightness returns the same 255.
 */
package com.welrerio.wifi.Device.BaseType;

import static org.junit.Assert.assertEquals;

import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.Type.Ctrl_Dim_0x41;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BrightnessDeviceInfoTest {

    @Test
    public void brightnessSetOnAStandardLampStateIsReadBack() {
        DeviceInfo info = new DeviceInfo();
        info.setName("ACCF23410001");
        Ctrl_Dim_0x41 dimmer = new Ctrl_Dim_0x41(info);
        // the longer state layout: count 1 in bytes 3-4, blue and white levels 0 in bytes 14-15
        byte[] state = new byte[17];
        // Only bytes 0 and 4 are nonzero, so byte 4 = 1 with byte 3 = 0 gives the count of 1 that
        // the note above places in bytes 3-4.
        state[0] = 0x05;
        state[4] = 1;
        dimmer.setDeviceState(ProtocolCommands.ResponseParser.parseState(state, false));

        // 255 is the largest value an unsigned byte holds, so this checks the top end of the
        // range.
        dimmer.setBrightness(255);

        assertEquals(255, dimmer.getBrightness());
    }
}
