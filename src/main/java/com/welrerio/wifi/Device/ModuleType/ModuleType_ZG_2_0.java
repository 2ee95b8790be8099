/*
 * Parses a module id whose character at index 10 is a sub-type and whose remaining characters are
 * a decimal version, then derives feature flags from those two values.
 */
package com.welrerio.wifi.Device.ModuleType;

import android.text.TextUtils;

public class ModuleType_ZG_2_0 extends BaseModuleType {
    @Override
    public boolean isLegacy() {
        return false;
    }

    public ModuleType_ZG_2_0(String moduleId) {
        super(moduleId);
        // Needs an id of at least 11 characters. An id of exactly 11 leaves the version text empty
        // and versionNumber as the base class set it, while non-digit text makes parseInt throw
        // NumberFormatException.
        this.subType = moduleId.substring(10, 11);
        String sVersion = moduleId.substring(11);
        if (!TextUtils.isEmpty(sVersion)) {
            this.versionNumber = Integer.parseInt(sVersion);
        }
    }

    @Override
    public boolean isExtendedSupported() {
        // e.g. sub-type "0" with version 1 qualifies, sub-type "2" with version 3 does not, and
        // sub-type "1" qualifies at any version.
        return this.versionNumber >= 4 || (this.subType.equalsIgnoreCase("0") && this.versionNumber >= 1) || isSubTypeOne();
    }

    @Override
    public boolean isSubTypeOne() {
        return this.subType.equalsIgnoreCase("1");
    }

    @Override
    public boolean isVersionAtLeast10() {
        return this.versionNumber >= 10;
    }

    @Override
    public boolean isVersionAtLeast11() {
        return this.versionNumber >= 11;
    }

    @Override
    public boolean isSupportedTwo() {
        return true;
    }

    @Override
    public boolean isSupportedOne() {
        return true;
    }

    @Override
    public boolean isSupportedThree() {
        return true;
    }
}
