/*
 * Describes a device module's type, ids and firmware level as public fields. The class is
 * Serializable so it can travel as an intent extra, and toString formats a dotted version string
 * from the fields.
 */
package com.welrerio.wifi.WebService.Models;

import java.io.Serializable;

/**
 * A device's module and firmware, as built by BaseDeviceInfo.buildModuleDetailInfo and sent to
 * checkNewVer / genCheckCode. Passed to the OTA screens as the "ModuleDetailInfo" extra.
 */
public class ModuleDetailInfo implements Serializable {
    public int deviceType;
    public String macAddress;
    public String moduleID;
    public int ledversionNum;
    public String firmwareVer;
    public int firmwareVerNum;
    public String moduleType;

    /**
     * The module as it will be after the offered update.
     */
    public static ModuleDetailInfo fromDeviceInfo(int deviceType, String moduleType, SOUpdateInfo updateInfo) {
        // Sets only deviceType, moduleType and the new firmware number. macAddress, moduleID and
        // firmwareVer stay null and ledversionNum stays 0, so type 42 with firmware 15 prints
        // "2A.0.15".
        ModuleDetailInfo info = new ModuleDetailInfo();
        info.deviceType = deviceType;
        info.moduleType = moduleType;
        info.firmwareVerNum = updateInfo.firmwareVerNum_New;
        return info;
    }

    /**
     * The version text: device type in hex and LED version, then the firmware number when known,
     * e.g. "44.5" or "44.5.12" (callers append ".&lt;new firmware&gt;" to the short form).
     */
    @Override
    public String toString() {
        // %02X pads the type to at least two upper-case hex digits and never cuts longer values:
        // type 10 gives "0A", type 300 gives "12C".
        String text = String.format("%02X.%d", deviceType, ledversionNum);
        // A firmware number of zero or below is left out, so type 0x44 with LED version 5 and
        // firmware 0 prints "44.5".
        return firmwareVerNum > 0 ? text + "." + firmwareVerNum : text;
    }
}
