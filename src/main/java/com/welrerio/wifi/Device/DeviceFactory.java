/*
 * Builds the tab lists for device control screens and turns a numeric type code into a device
 * object. Each tab builder fills a new ArrayList of DeviceTab, and each tab pairs a newly built
 * fragment with a name id from ResourceIds4 and a label id from ResourceIds. Five builders
 * (getCctTabs, getSymphonyTabs, getExtendedTabs, getSecondaryTabs, getTertiaryTabs) end with the
 * four tabs from addCommonTabs. getRgbTabs and getAlternateTabs write that same four-tab tail
 * inline but use FragmentNewMic for the mic slot, and getBasicTabs and getMinimalTabs have no
 * tail. createDevice maps a type code to a BaseDeviceInfo subclass, with TypeNone as the fallback.
 * changeType rebuilds an existing device through createDevice and copies its identity and status
 * values onto the result. The class has no fields, so calls share no state and can be made in any
 * order.
 */
package com.welrerio.wifi.Device;

import androidx.fragment.app.Fragment;

import com.welrerio.wifi.CctFragment;
import com.welrerio.wifi.CameraColorFragment;
import com.welrerio.wifi.CandleModeFragment;
import com.welrerio.wifi.CandleModeFragment2;
import com.welrerio.wifi.ColorTempFragment;
import com.welrerio.wifi.CoolDiyFragment;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.Type.Bulb_CCT_0x52;
import com.welrerio.wifi.Device.Type.Bulb_Dim_0x21;
import com.welrerio.wifi.Device.Type.Bulb_RGBCW_0x3B;
import com.welrerio.wifi.Device.Type.Bulb_RGBCW_R120_0x35;
import com.welrerio.wifi.Device.Type.Bulb_RGBW_0x44;
import com.welrerio.wifi.Device.Type.CeilingLight_RGBCW_0x1E;
import com.welrerio.wifi.Device.Type.ChristmasLight_0x10;
import com.welrerio.wifi.Device.Type.ChristmasLight_0x1A;
import com.welrerio.wifi.Device.Type.Ctrl_CCT_0x62;
import com.welrerio.wifi.Device.Type.Ctrl_Ceiling_light_0xe1;
import com.welrerio.wifi.Device.Type.Ctrl_Ceiling_light_Assist_0xe2;
import com.welrerio.wifi.Device.Type.Ctrl_Ceiling_light_CCT_0x09;
import com.welrerio.wifi.Device.Type.Ctrl_Dim_0x41;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGBCW_0x07;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGBW_0x06;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGBW_0x20;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGBW_0x26;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGBW_0x27;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGBW_Mic_0x48;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_0x33;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Mic_0x08;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_0xa1;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA3;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA4;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA6;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA7;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA9;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Device.Type.Ctrl_RGBCW_Both_0x25;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Device.Type.Downlight_RGBW_0X54;
import com.welrerio.wifi.Device.Type.FillLight0x1D;
import com.welrerio.wifi.Device.Type.FloorLamp_RGBCW_0x0E;
import com.welrerio.wifi.Device.Type.GAON_PlantLight_0x2D;
import com.welrerio.wifi.Device.Type.Magnetic_CCT_0x16;
import com.welrerio.wifi.Device.Type.Magnetic_Dim_0x17;
import com.welrerio.wifi.Device.Type.MirrorLight_0x29;
import com.welrerio.wifi.Device.Type.PlantLight_0x18;
import com.welrerio.wifi.Device.Type.Socket_1c_0x97;
import com.welrerio.wifi.Device.Type.Socket_2Usb_0x19;
import com.welrerio.wifi.Device.Type.SprayLight_0x1B;
import com.welrerio.wifi.Device.Type.Switch_1C_0x93;
import com.welrerio.wifi.Device.Type.Switch_1c_0x0b;
import com.welrerio.wifi.Device.Type.Switch_1c_Watt_0x94;
import com.welrerio.wifi.Device.Type.Switch_2c_0x95;
import com.welrerio.wifi.Device.Type.Switch_4c_0x96;
import com.welrerio.wifi.Device.Type.TableLamp_CCT_0x1C;
import com.welrerio.wifi.HsvBrightnessFragment;
import com.welrerio.wifi.MicFragment;
import com.welrerio.wifi.FragmentNewMic;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.RgbDiyFragment;
import com.welrerio.wifi.RgbFragment;
import com.welrerio.wifi.FragmentMusic2;
import com.welrerio.wifi.SymphonyModeFragment;

import java.util.ArrayList;

import app.device.placement.CameraPermissionFragment;

/**
 * The class is abstract and has only static members, so it is used through its static methods and
 * is never instantiated.
 */
public abstract class DeviceFactory {
    /**
     * Always three tabs. When withCandleMode is true, the candle mode tab is appended as the fourth and last
     * entry.
     */
    public static ArrayList getBasicTabs(boolean withCandleMode) {
        // The list is raw but holds only DeviceTab objects, and callers read the tabs in the order
        // they are added here; for example, withCandleMode false gives [CCT, HSV brightness, cool
        // DIY].
        ArrayList tabs = new ArrayList();
        // Each call constructs new fragments rather than reusing any, so two lists from separate
        // calls never hold the same fragment object.
        tabs.add(new DeviceTab(new CctFragment(), ResourceIds4.cctTabName, ResourceIds.cctTabLabel));
        tabs.add(new DeviceTab(new HsvBrightnessFragment(), ResourceIds4.hsvBrightnessTabName, ResourceIds.hsvBrightnessTabLabel));
        tabs.add(new DeviceTab(new CoolDiyFragment(), ResourceIds4.coolDiyTabName, ResourceIds.coolDiyTabLabel));
        if (withCandleMode) {
            tabs.add(new DeviceTab(new CandleModeFragment(), ResourceIds4.candleModeTabName, ResourceIds.candleModeTabLabel));
        }
        return tabs;
    }

    /**
     * One tab, or two when withCandleMode appends the candle mode tab after it.
     */
    public static ArrayList getMinimalTabs(boolean withCandleMode) {
        // Keeps the cool DIY and candle mode entries of getBasicTabs but leaves out CCT and HSV
        // brightness; withCandleMode false gives the single list [cool DIY].
        ArrayList tabs = new ArrayList();
        tabs.add(new DeviceTab(new CoolDiyFragment(), ResourceIds4.coolDiyTabName, ResourceIds.coolDiyTabLabel));
        if (withCandleMode) {
            tabs.add(new DeviceTab(new CandleModeFragment(), ResourceIds4.candleModeTabName, ResourceIds.candleModeTabLabel));
        }
        return tabs;
    }

    /**
     * Order is DIY RGB, optional colour temperature when withColorTemp is true, candle mode, then the four
     * common tabs. That gives 6 tabs, or 7 with withColorTemp.
     */
    public static ArrayList getCctTabs(boolean mixedKinds, boolean withColorTemp, boolean versionAtLeast5) {
        // Worked example: with withColorTemp false the mode tab sits at index 1 and the mic tab at
        // index 2; with true, ColorTempFragment takes index 1 and every later tab moves back by
        // one.
        ArrayList tabs = new ArrayList();
        tabs.add(new DeviceTab(createPrimaryFragment(), ResourceIds4.rgbTabName, ResourceIds.rgbTabLabel));
        if (withColorTemp) {
            tabs.add(new DeviceTab(new ColorTempFragment(), ResourceIds4.cctTabName, ResourceIds.cctTabLabel));
        }
        // CandleModeFragment2 fills the mode slot under the shared mode name and label ids;
        // getSymphonyTabs puts SymphonyModeFragment into this same slot.
        tabs.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.modeTabName, ResourceIds.modeTabLabel));
        // addCommonTabs appends to this same list in place, so it has to run after the head tabs
        // for them to stay at the front.
        addCommonTabs(tabs, mixedKinds);
        return tabs;
    }

    /**
     * Same head as getCctTabs, but the tail is appended inline with FragmentNewMic instead of
     * calling addCommonTabs. The microphone tab here is therefore a different fragment class from
     * the common one. Gives 6 or 7 tabs.
     */
    public static ArrayList getRgbTabs(boolean mixedKinds, boolean withColorTemp) {
        // The layout matches getCctTabs position by position, so an index that works for one of
        // these lists points to the same kind of tab in the other.
        ArrayList tabs = new ArrayList();
        tabs.add(new DeviceTab(createPrimaryFragment(), ResourceIds4.rgbTabName, ResourceIds.rgbTabLabel));
        if (withColorTemp) {
            tabs.add(new DeviceTab(new ColorTempFragment(), ResourceIds4.cctTabName, ResourceIds.cctTabLabel));
        }
        tabs.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.modeTabName, ResourceIds.modeTabLabel));
        // FragmentNewMic.newInstance(false) takes the mic slot under the same micTabName and
        // micTabLabel ids that addCommonTabs gives MicFragment, so the tab ids stay the same
        // whichever fragment class fills the slot.
        tabs.add(new DeviceTab(FragmentNewMic.newInstance(false), ResourceIds4.micTabName, ResourceIds.micTabLabel));
        tabs.add(new DeviceTab(new FragmentMusic2(), ResourceIds4.soundReactiveTabName, ResourceIds.soundReactiveTabLabel));
        tabs.add(new DeviceTab(new CameraPermissionFragment(), ResourceIds4.cameraPermissionTabName, ResourceIds.cameraPermissionTabLabel));
        tabs.add(new DeviceTab(new CameraColorFragment(), ResourceIds4.cameraColorTabName, ResourceIds.cameraColorTabLabel));
        return tabs;
    }

    /**
     * Same layout as getCctTabs except that the mode slot holds SymphonyModeFragment; the result
     * has 6 tabs, or 7 when withColorTemp puts ColorTempFragment at index 1.
     */
    public static ArrayList getSymphonyTabs(boolean mixedKinds, boolean withColorTemp, boolean versionAtLeast5) {
        ArrayList tabs = new ArrayList();
        tabs.add(new DeviceTab(createPrimaryFragment(), ResourceIds4.rgbTabName, ResourceIds.rgbTabLabel));
        if (withColorTemp) {
            tabs.add(new DeviceTab(new ColorTempFragment(), ResourceIds4.cctTabName, ResourceIds.cctTabLabel));
        }
        tabs.add(new DeviceTab(new SymphonyModeFragment(), ResourceIds4.modeTabName, ResourceIds.modeTabLabel));
        addCommonTabs(tabs, mixedKinds);
        return tabs;
    }

    /**
     * When presetRgbOnly is true, the result has a single preset RGB tab. When presetRgbOnly is false, it has DIY RGB
     * plus HSV brightness with the extended label. Mode and common tabs follow, giving 6 or 7 tabs
     * in total.
     */
    public static ArrayList getExtendedTabs(boolean mixedKinds, boolean presetRgbOnly, boolean versionAtLeast5) {
        ArrayList tabs = new ArrayList();
        // Worked example: presetRgbOnly true gives [preset RGB, mode, mic, sound reactive, camera
        // permission, camera colour]; false puts HSV brightness in at index 1 and moves the rest
        // back by one.
        if (presetRgbOnly) {
            tabs.add(new DeviceTab(createSecondaryFragment(), ResourceIds4.rgbTabName, ResourceIds.rgbTabLabel));
        } else {
            tabs.add(new DeviceTab(createPrimaryFragment(), ResourceIds4.rgbTabName, ResourceIds.rgbTabLabel));
            // Keeps hsvBrightnessTabName as the name but uses the label
            // hsvBrightnessTabLabelExtended, not the plain hsvBrightnessTabLabel that getBasicTabs
            // uses.
            tabs.add(new DeviceTab(new HsvBrightnessFragment(), ResourceIds4.hsvBrightnessTabName, ResourceIds.hsvBrightnessTabLabelExtended));
        }
        tabs.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.modeTabName, ResourceIds.modeTabLabel));
        addCommonTabs(tabs, mixedKinds);
        return tabs;
    }

    /**
     * The diyRgbWithBrightness flag has the opposite sense from getExtendedTabs. Here true gives DIY RGB plus HSV
     * brightness (alternate label), and false gives the preset RGB tab alone. The tail is appended
     * inline with FragmentNewMic, as in getRgbTabs.
     */
    public static ArrayList getAlternateTabs(boolean mixedKinds, boolean diyRgbWithBrightness) {
        ArrayList tabs = new ArrayList();
        if (diyRgbWithBrightness) {
            tabs.add(new DeviceTab(createPrimaryFragment(), ResourceIds4.rgbTabName, ResourceIds.rgbTabLabel));
            // Only the label id differs from the matching step in getExtendedTabs; the fragment
            // class and the name id are the same.
            tabs.add(new DeviceTab(new HsvBrightnessFragment(), ResourceIds4.hsvBrightnessTabName, ResourceIds.hsvBrightnessTabLabelAlternate));
        } else {
            tabs.add(new DeviceTab(createSecondaryFragment(), ResourceIds4.rgbTabName, ResourceIds.rgbTabLabel));
        }
        tabs.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.modeTabName, ResourceIds.modeTabLabel));
        tabs.add(new DeviceTab(FragmentNewMic.newInstance(false), ResourceIds4.micTabName, ResourceIds.micTabLabel));
        tabs.add(new DeviceTab(new FragmentMusic2(), ResourceIds4.soundReactiveTabName, ResourceIds.soundReactiveTabLabel));
        tabs.add(new DeviceTab(new CameraPermissionFragment(), ResourceIds4.cameraPermissionTabName, ResourceIds.cameraPermissionTabLabel));
        tabs.add(new DeviceTab(new CameraColorFragment(), ResourceIds4.cameraColorTabName, ResourceIds.cameraColorTabLabel));
        return tabs;
    }

    /**
     * Always 7 tabs: preset RGB, CCT, mode, then the four common tabs. The CCT slot here holds
     * CctFragment, whereas getCctTabs puts ColorTempFragment under the same cctTabName.
     */
    public static ArrayList getSecondaryTabs(boolean mixedKinds, boolean versionAtLeast5) {
        ArrayList tabs = new ArrayList();
        tabs.add(new DeviceTab(createSecondaryFragment(), ResourceIds4.rgbTabName, ResourceIds.rgbTabLabel));
        tabs.add(new DeviceTab(new CctFragment(), ResourceIds4.cctTabName, ResourceIds.cctTabLabel));
        tabs.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.modeTabName, ResourceIds.modeTabLabel));
        addCommonTabs(tabs, mixedKinds);
        return tabs;
    }

    /**
     * Same as getSecondaryTabs except that index 0 holds the DIY RGB fragment from
     * createPrimaryFragment; always 7 tabs.
     */
    public static ArrayList getTertiaryTabs(boolean mixedKinds, boolean versionAtLeast5) {
        ArrayList tabs = new ArrayList();
        tabs.add(new DeviceTab(createPrimaryFragment(), ResourceIds4.rgbTabName, ResourceIds.rgbTabLabel));
        tabs.add(new DeviceTab(new CctFragment(), ResourceIds4.cctTabName, ResourceIds.cctTabLabel));
        tabs.add(new DeviceTab(new CandleModeFragment2(), ResourceIds4.modeTabName, ResourceIds.modeTabLabel));
        addCommonTabs(tabs, mixedKinds);
        return tabs;
    }

    /**
     * Appends exactly four tabs to the end of the caller's list: mic (MicFragment), sound
     * reactive, camera permission, camera colour. It returns nothing, so the list passed in must
     * be non-null.
     */
    public static void addCommonTabs(ArrayList tabs, boolean mixedKinds) {
        tabs.add(new DeviceTab(MicFragment.newInstance(false), ResourceIds4.micTabName, ResourceIds.micTabLabel));
        tabs.add(new DeviceTab(new FragmentMusic2(), ResourceIds4.soundReactiveTabName, ResourceIds.soundReactiveTabLabel));
        tabs.add(new DeviceTab(new CameraPermissionFragment(), ResourceIds4.cameraPermissionTabName, ResourceIds.cameraPermissionTabLabel));
        tabs.add(new DeviceTab(new CameraColorFragment(), ResourceIds4.cameraColorTabName, ResourceIds.cameraColorTabLabel));
    }

    // Maps a device type code to its device class; unknown codes give TypeNone.
    public static BaseDeviceInfo createDevice(int typeCode, DeviceInfo deviceInfo) {
        // With no stored info, a blank DeviceInfo is created and its port set to the type code typeCode.
        // The returned device therefore never wraps a null DeviceInfo.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            deviceInfo.setPort(typeCode);
        }
        // The case labels are the decimal forms of the hex suffixes in the class names (59 = 0x3B,
        // 161 = 0xA1). The nested switches work as a single lookup: a code that matches nothing at
        // one level falls to the next level's default, and so on until a case matches or the
        // innermost default returns TypeNone. Each code appears in only one case, so the order of
        // the levels does not change the result.
        switch (typeCode) {
            case 4:
                return new Ctrl_RGBW_UFO_0x04(deviceInfo);
            case 6:
                return new Ctrl_Mini_RGBW_0x06(deviceInfo);
            case 7:
                return new Ctrl_Mini_RGBCW_0x07(deviceInfo);
            case 8:
                return new Ctrl_Mini_RGB_Mic_0x08(deviceInfo);
            case 9:
                return new Ctrl_Ceiling_light_CCT_0x09(deviceInfo);
            case 11:
                return new Switch_1c_0x0b(deviceInfo);
            case 14:
                return new FloorLamp_RGBCW_0x0E(deviceInfo);
            case 16:
                return new ChristmasLight_0x10(deviceInfo);
            case 22:
                return new Magnetic_CCT_0x16(deviceInfo);
            case 23:
                return new Magnetic_Dim_0x17(deviceInfo);
            case 24:
                return new PlantLight_0x18(deviceInfo);
            case 25:
                return new Socket_2Usb_0x19(deviceInfo);
            case 26:
                return new ChristmasLight_0x1A(deviceInfo);
            case 27:
                return new SprayLight_0x1B(deviceInfo);
            case 28:
                return new TableLamp_CCT_0x1C(deviceInfo);
            case 29:
                return new FillLight0x1D(deviceInfo);
            case 30:
                return new CeilingLight_RGBCW_0x1E(deviceInfo);
            case 32:
                return new Ctrl_Mini_RGBW_0x20(deviceInfo);
            case 33:
                return new Bulb_Dim_0x21(deviceInfo);
            case 37:
                return new Ctrl_RGBCW_Both_0x25(deviceInfo);
            case 38:
                return new Ctrl_Mini_RGBW_0x26(deviceInfo);
            case 39:
                return new Ctrl_Mini_RGBW_0x27(deviceInfo);
            case 41:
                return new MirrorLight_0x29(deviceInfo);
            case 45:
                return new GAON_PlantLight_0x2D(deviceInfo);
            case 51:
                return new Ctrl_Mini_RGB_0x33(deviceInfo);
            case 53:
                return new Bulb_RGBCW_R120_0x35(deviceInfo);
            case 59:
                return new Bulb_RGBCW_0x3B(deviceInfo);
            default:
                // Worked trace: 147 misses the first four switches and returns Switch_1C_0x93 at
                // the fifth. 165 has no case at any level, so it falls through every default and
                // ends at TypeNone.
                switch (typeCode) {
                    case 65:
                        return new Ctrl_Dim_0x41(deviceInfo);
                    case 68:
                        return new Bulb_RGBW_0x44(deviceInfo);
                    default:
                        switch (typeCode) {
                            case 84:
                                return new Downlight_RGBW_0X54(deviceInfo);
                            case 98:
                                return new Ctrl_CCT_0x62(deviceInfo);
                            default:
                                switch (typeCode) {
                                    case 72:
                                        return new Ctrl_Mini_RGBW_Mic_0x48(deviceInfo);
                                    case 82:
                                        return new Bulb_CCT_0x52(deviceInfo);
                                    default:
                                        switch (typeCode) {
                                            case 147:
                                                return new Switch_1C_0x93(deviceInfo);
                                            case 148:
                                                return new Switch_1c_Watt_0x94(deviceInfo);
                                            case 149:
                                                return new Switch_2c_0x95(deviceInfo);
                                            case 150:
                                                return new Switch_4c_0x96(deviceInfo);
                                            case 151:
                                                return new Socket_1c_0x97(deviceInfo);
                                            default:
                                                switch (typeCode) {
                                                    case 161:
                                                        return new Ctrl_Mini_RGB_Symphony_0xa1(deviceInfo);
                                                    case 162:
                                                        return new Ctrl_Mini_RGB_Symphony_new_0xa2(deviceInfo);
                                                    case 163:
                                                        return new Ctrl_Mini_RGB_Symphony_new_0xA3(deviceInfo);
                                                    case 164:
                                                        return new Ctrl_Mini_RGB_Symphony_new_0xA4(deviceInfo);
                                                    case 166:
                                                        return new Ctrl_Mini_RGB_Symphony_new_0xA6(deviceInfo);
                                                    case 167:
                                                        return new Ctrl_Mini_RGB_Symphony_new_0xA7(deviceInfo);
                                                    default:
                                                        switch (typeCode) {
                                                            case 169:
                                                                return new Ctrl_Mini_RGB_Symphony_new_0xA9(deviceInfo);
                                                            default:
                                                                switch (typeCode) {
                                                                    case 209:
                                                                        return new Digital_Light_0xd1(deviceInfo);
                                                                    case 225:
                                                                        return new Ctrl_Ceiling_light_0xe1(deviceInfo);
                                                                    case 226:
                                                                        return new Ctrl_Ceiling_light_Assist_0xe2(deviceInfo);
                                                                    default:
                                                                        // Every unmapped code ends here, including 0 and
                                                                        // negative values. The DeviceInfo that was passed
                                                                        // in, or the new one, is still wrapped, so the
                                                                        // caller always gets a non-null device, which here
                                                                        // reports isValidDevice false.
                                                                        return new TypeNone(deviceInfo);
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }
    }

    /**
     * baseDeviceInfo is dereferenced first, so a null argument throws NullPointerException. If its
     * getDeviceInfo returns null, createDevice takes the branch that makes a new DeviceInfo with
     * its port set to typeCode.
     */
    public static BaseDeviceInfo changeType(BaseDeviceInfo baseDeviceInfo, int typeCode) {
        // The new device is built on the old device's DeviceInfo, then the copies below are
        // applied. An unmapped typeCode still returns a TypeNone carrying the old alias, status, flags,
        // version, module type and MAC.
        BaseDeviceInfo newDevice = createDevice(typeCode, baseDeviceInfo.getDeviceInfo());
        // These copies run after the new device is constructed, so they are applied on top of
        // whatever the new class's constructor set for these values.
        newDevice.setAlias(baseDeviceInfo.getAlias());
        newDevice.setLocalStatus(baseDeviceInfo.getLocalStatus());
        newDevice.setRemoteStatus(baseDeviceInfo.getRemoteStatus());
        newDevice.setFlagsValue(baseDeviceInfo.getFlagsValue());
        newDevice.setLedVersion(baseDeviceInfo.getLedVersion());
        // Reads .value directly, so this throws NullPointerException if the old device has no
        // module type. The module id (value) is carried over and parsed again.
        newDevice.setModuleType(baseDeviceInfo.getModuleType().value);
        newDevice.setMacAddress(baseDeviceInfo.getMacAddress());
        return newDevice;
    }

    /**
     * Every DIY RGB slot in the tab builders comes from this method, so changing the class here
     * changes that tab in every list that uses it.
     */
    private static Fragment createPrimaryFragment() {
        return new RgbDiyFragment();
    }

    /**
     * Every preset RGB slot comes from this method; the builders choose between it and
     * createPrimaryFragment using their boolean flags.
     */
    private static Fragment createSecondaryFragment() {
        return new RgbFragment();
    }
}
