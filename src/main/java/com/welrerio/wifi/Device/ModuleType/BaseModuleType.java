/*
 * Parses the module id once in the constructor into series, subtype and version, then answers
 * capability questions from those fields. Several public queries only forward to a base predicate:
 * isExtended, isRunning and getCode follow isExtendedSupported, getCommandVariant and
 * getModuleCode follow isSocketModule, so changing a base predicate changes all of its aliases. In
 * this class isLegacy is fixed true and isExtendedSupported, isSubTypeOne and the isSupported
 * methods fixed false, so for a plain BaseModuleType isCapable and supportsInfoQuery always return
 * false.
 */
package com.welrerio.wifi.Device.ModuleType;

import java.io.Serializable;

/**
 * The Wi-Fi module inside a device, read from its module id. Ids of the ZG 2.0 family look like
 * "AK001-ZJ2" + series + subtype + version number (e.g. "AK001-ZJ21411": series "1", subtype "4",
 * version 11); older ones are "AK..." or "HF-..." ids without a version. The version decides the
 * TCP framing: below 7 raw, 7 to 9 compressed, 10 and above framed.
 */
public class BaseModuleType implements Serializable {
    public String moduleId;
    /**
     * The id as stored in the cloud and the local database.
     */
    public String id;
    public String value;
    /**
     * The id as the DeviceInfo record takes it (moduleID column).
     */
    public String type;
    public String series = "";
    public String subType = "";
    public int version = 0;
    public int versionNumber = 0;

    public BaseModuleType(String moduleId) {
        // Null becomes the empty string, so the string calls below never see null and isValid then
        // returns false.
        this.moduleId = moduleId == null ? "" : moduleId;
        this.id = this.moduleId;
        this.value = this.moduleId;
        this.type = this.moduleId;
        // The length check keeps substring(10, 11) in bounds; with exactly 11 chars, e.g.
        // "AK001-ZJ214", series is "1", subtype "4", and the empty tail fails the digit match so
        // version stays 0.
        if (this.moduleId.startsWith("AK001-ZJ2") && this.moduleId.length() >= 11) {
            this.series = this.moduleId.substring(9, 10);
            this.subType = this.moduleId.substring(10, 11);
            String digits = this.moduleId.substring(11);
            // Only an all-digit tail is parsed; a tail such as "1a" leaves both version fields at
            // 0 instead of throwing.
            if (digits.matches("\\d+")) {
                this.versionNumber = Integer.parseInt(digits);
                // The constructor sets version and versionNumber to the same number.
                this.version = this.versionNumber;
            }
        }
    }

    public String getId() {
        return this.id;
    }

    public boolean isValid() {
        return this.moduleId.length() > 0;
    }

    public boolean isCapable() {
        return !isLegacy();
    }

    /**
     * Series 4 modules talk to the newer cloud servers.
     */
    public boolean usesNewServer() {
        return "4".equals(this.series);
    }

    public boolean usesProtocolV2() {
        return isVersionAtLeast11();
    }

    public boolean isExtended() {
        return isExtendedSupported();
    }

    public boolean isRunning() {
        return isExtendedSupported();
    }

    /**
     * 1 asks for the extended state, 0 for the plain one.
     */
    public int getCode() {
        return isExtendedSupported() ? 1 : 0;
    }

    /**
     * HF modules must be put into AT command mode before each AT dialogue.
     */
    public boolean isSocketModule() {
        return this.moduleId.startsWith("HF-");
    }

    public boolean getCommandVariant() {
        return isSocketModule();
    }

    public boolean getModuleCode() {
        return isSocketModule();
    }

    public boolean supportsInfoQuery() {
        return !isLegacy();
    }

    public boolean supportsDeviceLog() {
        return isVersionAtLeast10();
    }

    public boolean requiresUuid() {
        return isSubTypeOne();
    }

    public boolean isLegacy() {
        return true;
    }

    public boolean isExtendedSupported() {
        return false;
    }

    public boolean isSubTypeOne() {
        return false;
    }

    public boolean isVersionAtLeast10() {
        // Both version checks read version, which stays 0 for ids outside the ZG 2.0 form, so
        // those ids never pass them.
        return this.version >= 10;
    }

    public boolean isVersionAtLeast11() {
        return this.version >= 11;
    }

    public boolean isSupportedOne() {
        return false;
    }

    public boolean isSupportedTwo() {
        return false;
    }

    public boolean isSupportedThree() {
        return false;
    }
}
