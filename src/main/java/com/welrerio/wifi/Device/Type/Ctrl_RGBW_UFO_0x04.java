/*
 * Models an RGBW controller that writes colour and white bytes into the shared deviceState along
 * three paths. setColor clears both white channels, setWhiteValue clears RGB and coolWhite, and
 * setColorAndWhite writes both kinds while clearing coolWhite. Each path does nothing without
 * deviceState, sets mode byte 97, and updates power only when the LED version is 6 or higher,
 * deriving it from whether any written channel is non-zero. setRgbwValues and setRgbwParams both
 * hand straight to setColorAndWhite, while the mode list and tabs are fixed.
 */
package com.welrerio.wifi.Device.Type;

import android.graphics.Color;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBWBothDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceTab;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.CandleModeFragment2;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.RgbDiyFragment2;

import java.util.ArrayList;

import app.device.ColorTempCapable;
import app.device.Readiness;

public class Ctrl_RGBW_UFO_0x04 extends RGBWBothDeviceInfo implements Readiness, ColorTempCapable {
    public Ctrl_RGBW_UFO_0x04(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public boolean isEnabledByDefault() {
        return true;
    }

    @Override
    public CandleSupportedType getSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    @Override
    public String getModelName() {
        return App.getInstance().getString(ResourceIds4.model_controller);
    }

    @Override
    public boolean isRemoteMode() {
        return true;
    }

    @Override
    public int getProtocolType() {
        return 4;
    }

    @Override
    public boolean isStatePersistent() {
        // The cut-off is version 6 here, so power tracking starts one version earlier than on the
        // RGBCW controller.
        return getLedVersion() < 6;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.res_controller;
    }

    @Override
    public int getSupportedFlags() {
        return 436207616;
    }

    @Override
    public void setColor(int color) {
        if (this.deviceState == null) {
            return;
        }
        this.deviceState.mode = (byte) 97;
        // Color.red, green and blue pull the 0..255 components from the ARGB int and ignore alpha,
        // so 0xFF804020 gives 128, 64 and 32. Stored as bytes, 128 becomes -128, but the bit
        // pattern stays the same for readers that mask with 255.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        this.deviceState.red = (byte) red;
        this.deviceState.green = (byte) green;
        this.deviceState.blue = (byte) blue;
        this.deviceState.white = 0;
        this.deviceState.coolWhite = 0;
        if (!isStatePersistent()) {
            // White was just cleared, so only the RGB components decide power: all zero turns it
            // off.
            setPowerState((red == 0 && green == 0 && blue == 0) ? false : true);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getMaxChannels() {
        return 1;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        modes.add(new ListValueItem(8, App.getInstance().getString(ResourceIds4.mode_option_8)));
        modes.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_option_5)));
        return modes;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        ArrayList items = new ArrayList();
        // Tab order is RGB DIY, then candle mode, then the shared tabs that
        // DeviceFactory.addCommonTabs appends to the same list.
        items.add(new DeviceTab(new RgbDiyFragment2(), ResourceIds4.tab_rgb_diy, ResourceIds.res_tab_rgb_diy));
        items.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.tab_candle_mode, ResourceIds.res_tab_candle_mode));
        DeviceFactory.addCommonTabs(items, mixedKinds);
        return items;
    }

    @Override
    public void setWhiteValue(int white) {
        if (this.deviceState == null) {
            return;
        }
        // Clearing coolWhite and RGB makes white the only lit channel.
        this.deviceState.coolWhite = 0;
        this.deviceState.mode = (byte) 97;
        this.deviceState.white = (byte) white;
        this.deviceState.red = 0;
        this.deviceState.green = 0;
        this.deviceState.blue = 0;
        if (!isStatePersistent()) {
            // Power follows the int argument before its byte cast.
            setPowerState(white > 0);
        }
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_ctrl_rgbw_ufo);
    }

    /**
     * Writes RGB and white together. white is cast to byte, so values outside 0..255 wrap, e.g. 256
     * becomes 0.
     */
    public void setColorAndWhite(int color, int white) {
        if (this.deviceState == null) {
            return;
        }
        this.deviceState.mode = (byte) 97;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        this.deviceState.red = (byte) red;
        this.deviceState.green = (byte) green;
        this.deviceState.blue = (byte) blue;
        this.deviceState.white = (byte) white;
        this.deviceState.coolWhite = 0;
        if (!isStatePersistent()) {
            // Power stays on while any of the four written channels is non-zero, and coolWhite is
            // ignored because it was forced to 0.
            setPowerState(red != 0 || green != 0 || blue != 0 || white != 0);
        }
    }

    public void setRgbwValues(int color, int white) {
        setColorAndWhite(color, white);
    }

    public void setRgbwParams(int color, int white) {
        setColorAndWhite(color, white);
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
