/*
 * Models a dual RGB and white controller whose behaviour is driven by a wiring type from 1 to 7
 * chosen from the list in getRecords. The wiring type selects the brightness text, how white
 * levels and brightness are written into the shared deviceState, and which flags, modes and tabs
 * are offered. getWiringType and setWiringType store the type in the superclass when the LED
 * version is 1 or lower or there is no state object, and in deviceState.wiringByte otherwise. Each
 * setter first sets mode byte 97, then updates power state only when isStatePersistent is false,
 * which is from LED version 7 up.
 */
package com.welrerio.wifi.Device.Type;

import android.graphics.Color;

import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseType.RGBCWBothDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;

import app.util.ColorUtils;

import app.device.ColorTempCapable;
import app.device.CctCapable;
import app.device.ItemListProvider;
import app.device.Readiness;

public class Ctrl_RGBCW_Both_0x25 extends RGBCWBothDeviceInfo implements CctCapable, ItemListProvider, Readiness, ColorTempCapable {
    public Ctrl_RGBCW_Both_0x25(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public String getFullBrightnessText() {
        // Without state there are no channel bytes to read, so the fixed text replaces every
        // percentage.
        if (this.deviceState == null) {
            return "Offline";
        }
        int wiringType = getWiringType();
        // Byte channels are masked with 255 so they read as 0..255 before scaling to percent.
        // Wiring 1 shows the larger of white and coolWhite, so white 128 and coolWhite 64 give
        // 128*100/255 = 50.2, shown as 50%. Wiring 2 shows their sum, so 100 + 50 gives
        // 150/255*100 = 58.8, shown as 59%. Wiring 3 shows only the RGB colour brightness. Wiring
        // 4 adds W. Wiring 5 adds the summed CCT. Wirings 6 and 7, and any other value, show RGB,
        // W and C separately.
        String brightnessText = wiringType != 1 ? wiringType != 2 ? wiringType != 3 ? wiringType != 4 ? wiringType != 5 ? "RGB: " + Math.round(ColorUtils.brightnessOf(getColor()) * 100.0f) + "%, W: " + Math.round((((float) (this.deviceState.white.byteValue() & 255)) * 100.0f) / 255.0f) + "%, C: " + Math.round((((float) (this.deviceState.coolWhite.byteValue() & 255)) * 100.0f) / 255.0f) + "%" : "RGB: " + Math.round(ColorUtils.brightnessOf(getColor()) * 100.0f) + "%, CCT: " + Math.round((((float) ((this.deviceState.white.byteValue() & 255) + (this.deviceState.coolWhite.byteValue() & 255))) / 255.0f) * 100.0f) + "%" : "RGB: " + Math.round(ColorUtils.brightnessOf(getColor()) * 100.0f) + "%, W: " + Math.round((((float) (this.deviceState.white.byteValue() & 255)) * 100.0f) / 255.0f) + "%" : App.getInstance().getString(ResourceIds4.brightness_label) + Math.round(ColorUtils.brightnessOf(getColor()) * 100.0f) + "%" : App.getInstance().getString(ResourceIds4.brightness_label) + Math.round((((float) ((this.deviceState.white.byteValue() & 255) + (this.deviceState.coolWhite.byteValue() & 255))) / 255.0f) * 100.0f) + "%" : (this.deviceState.white.byteValue() & 255) > (this.deviceState.coolWhite.byteValue() & 255) ? App.getInstance().getString(ResourceIds4.brightness_label) + Math.round((((float) (this.deviceState.white.byteValue() & 255)) * 100.0f) / 255.0f) + "%" : App.getInstance().getString(ResourceIds4.brightness_label) + Math.round((((float) (this.deviceState.coolWhite.byteValue() & 255)) * 100.0f) / 255.0f) + "%";
        return String.valueOf(brightnessText);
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
        return 37;
    }

    @Override
    public boolean hasExtraCapability() {
        return true;
    }

    @Override
    public boolean isStatePersistent() {
        // From version 7 up this is false, which lets setWhiteLevels and setBrightness switch
        // power with the level.
        return getLedVersion() < 7;
    }

    @Override
    public int getChannelCount() {
        return ResourceIds.res_controller;
    }

    @Override
    public void setWiringType(int wiringType) {
        // Version 1 or lower, or no state object, keeps the wiring type in the superclass.
        // Otherwise it lives in deviceState.wiringByte, which getWiringType() reads under the same condition.
        if (getLedVersion() <= 1 || this.deviceState == null) {
            super.setWiringType(wiringType);
        } else {
            this.deviceState.wiringByte = wiringType;
        }
    }

    @Override
    public void setWhiteLevels(int whiteLevel, int coolWhiteLevel) {
        if (this.deviceState == null) {
            return;
        }
        // Kept as an int flag and turned into a boolean only when the power state is sent.
        int powerOn = 1;
        this.deviceState.mode = (byte) 97;
        int wiringType = getWiringType();
        // Wirings 3 and 4 send the white mix as a colour, so the white bytes are left untouched.
        // Every other wiring, including unknown values, stores both bytes directly. A byte cast
        // keeps only the low 8 bits.
        if (wiringType != 1) {
            if (wiringType != 2) {
                if (wiringType != 3) {
                    if (wiringType != 4) {
                        if (wiringType != 5) {
                            this.deviceState.white = (byte) whiteLevel;
                            this.deviceState.coolWhite = (byte) coolWhiteLevel;
                        } else {
                            this.deviceState.white = (byte) whiteLevel;
                            this.deviceState.coolWhite = (byte) coolWhiteLevel;
                        }
                    } else {
                        // The share of white in the total, from 0 to 1, goes to mapRange with the
                        // bounds 0..1 and 2000..9000, and the result is truncated to int before
                        // kelvinToColor. Equal levels, such as 100 and 100, give a share of 0.5
                        // and so 5500.
                        setColor(ColorUtils.kelvinToColor((int) ColorUtils.mapRange(0.0f, 1.0f, 2000.0f, 9000.0f, (((float) whiteLevel) * 1.0f) / ((float) (whiteLevel + coolWhiteLevel)))));
                    }
                } else {
                    setColor(ColorUtils.kelvinToColor((int) ColorUtils.mapRange(0.0f, 1.0f, 2000.0f, 9000.0f, (((float) whiteLevel) * 1.0f) / ((float) (whiteLevel + coolWhiteLevel)))));
                }
            } else {
                this.deviceState.white = (byte) whiteLevel;
                this.deviceState.coolWhite = (byte) coolWhiteLevel;
            }
        } else {
            this.deviceState.white = (byte) whiteLevel;
            this.deviceState.coolWhite = (byte) coolWhiteLevel;
        }
        if (!isStatePersistent()) {
            // Power goes off only when both requested levels are zero or below, and the int
            // arguments are checked, not the stored bytes.
            if (whiteLevel <= 0 && coolWhiteLevel <= 0) {
                powerOn = 0;
            }
            setPowerState(powerOn == 1);
        }
    }

    @Override
    public int getSupportedFlags() {
        // Wiring 1 and any value outside 2..7 report no flags.
        switch (getWiringType()) {
            case 2:
                return 536870912;
            case 3:
                return 268435456;
            case 4:
                return 419430400;
            case 5:
                return 1040187392;
            case 6:
                return 402653184;
            case 7:
                return 1006632960;
            default:
                return 0;
        }
    }

    @Override
    public void setBrightness(int brightness) {
        if (this.deviceState == null) {
            return;
        }
        // White is always zeroed, so this path leaves a single active white channel or a grey
        // colour.
        this.deviceState.mode = (byte) 97;
        this.deviceState.white = 0;
        int wiringType = getWiringType();
        // Wirings 3 and 4 show brightness as a grey colour, so 128 gives Color.rgb(128, 128, 128).
        // All other wirings put the value into coolWhite.
        if (wiringType != 3) {
            if (wiringType != 4) {
                if (wiringType != 5) {
                    this.deviceState.coolWhite = (byte) brightness;
                } else {
                    this.deviceState.coolWhite = (byte) brightness;
                }
            } else {
                // Color.rgb takes 0..255 per component, so brightness is expected in that range.
                setColor(Color.rgb(brightness, brightness, brightness));
            }
        } else {
            setColor(Color.rgb(brightness, brightness, brightness));
        }
        if (!isStatePersistent()) {
            // Any brightness above zero turns the device on, and zero or below turns it off.
            setPowerState(brightness > 0);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public int getMaxChannels() {
        return 1;
    }

    @Override
    public ArrayList getRecords() {
        // Each entry pairs a wiring id with its label, and the remaining five constructor values
        // are zero. The list order 5, 7, 4, 6, 3, 2, 1 differs from the id order, so the id has to
        // be read from the item, not from its position.
        ArrayList wiringItems = new ArrayList();
        wiringItems.add(new SymphonyICTypeItem(5, "RGB & CCT", 0, 0, 0, 0, 0));
        wiringItems.add(new SymphonyICTypeItem(7, "RGB / CCT", 0, 0, 0, 0, 0));
        wiringItems.add(new SymphonyICTypeItem(4, "RGB & W", 0, 0, 0, 0, 0));
        wiringItems.add(new SymphonyICTypeItem(6, "RGB / W", 0, 0, 0, 0, 0));
        wiringItems.add(new SymphonyICTypeItem(3, "RGB", 0, 0, 0, 0, 0));
        wiringItems.add(new SymphonyICTypeItem(2, "CCT", 0, 0, 0, 0, 0));
        wiringItems.add(new SymphonyICTypeItem(1, "DIM", 0, 0, 0, 0, 0));
        return wiringItems;
    }

    @Override
    public ArrayList getModeList() {
        ArrayList modes = new ArrayList();
        // Wiring 1 offers only option 7 and wiring 2 only option 4. Wiring 3 offers 2 and 5, and
        // wiring 4 offers 2, 3 and 5. Every other value offers 2, 4 and 5.
        int wiringType = getWiringType();
        if (wiringType != 1) {
            if (wiringType != 2) {
                if (wiringType != 3) {
                    if (wiringType != 4) {
                        if (wiringType != 5) {
                            modes.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_option_2)));
                            modes.add(new ListValueItem(4, App.getInstance().getString(ResourceIds4.mode_option_4)));
                            modes.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_option_5)));
                        } else {
                            modes.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_option_2)));
                            modes.add(new ListValueItem(4, App.getInstance().getString(ResourceIds4.mode_option_4)));
                            modes.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_option_5)));
                        }
                    } else {
                        modes.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_option_2)));
                        modes.add(new ListValueItem(3, App.getInstance().getString(ResourceIds4.mode_option_3)));
                        modes.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_option_5)));
                    }
                } else {
                    modes.add(new ListValueItem(2, App.getInstance().getString(ResourceIds4.mode_option_2)));
                    modes.add(new ListValueItem(5, App.getInstance().getString(ResourceIds4.mode_option_5)));
                }
            } else {
                modes.add(new ListValueItem(4, App.getInstance().getString(ResourceIds4.mode_option_4)));
            }
        } else {
            modes.add(new ListValueItem(7, App.getInstance().getString(ResourceIds4.mode_option_7)));
        }
        return modes;
    }

    @Override
    public Class getPageClass() {
        return ActivityTabForRGB.class;
    }

    @Override
    public ArrayList getItems(boolean mixedKinds) {
        // mixedKinds is passed on only for wirings 3 and up, and wirings 5, 6, 7 and any unknown
        // value all get the tertiary tab set. Each branch also passes whether the LED version is
        // at least 5.
        int wiringType = getWiringType();
        if (wiringType == 1) {
            return DeviceFactory.getMinimalTabs(isVersionAtLeast5());
        }
        if (wiringType == 2) {
            return DeviceFactory.getBasicTabs(isVersionAtLeast5());
        }
        if (wiringType == 3) {
            return DeviceFactory.getCctTabs(mixedKinds, false, isVersionAtLeast5());
        }
        if (wiringType == 4) {
            return DeviceFactory.getExtendedTabs(mixedKinds, false, isVersionAtLeast5());
        }
        if (wiringType != 5) {
            return DeviceFactory.getTertiaryTabs(mixedKinds, isVersionAtLeast5());
        }
        return DeviceFactory.getTertiaryTabs(mixedKinds, isVersionAtLeast5());
    }

    @Override
    public String getDeviceTypeName() {
        return App.getInstance().getString(ResourceIds4.type_ctrl_rgbcw_both);
    }

    @Override
    public int getWiringType() {
        // Must use the same condition as setWiringType. Otherwise a value written to one store
        // would be read back from the other.
        if (getLedVersion() <= 1 || this.deviceState == null) {
            return super.getWiringType();
        }
        return this.deviceState.wiringByte;
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
