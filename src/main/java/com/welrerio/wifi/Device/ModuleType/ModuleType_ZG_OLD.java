/*
 * Gives fixed answers for older module ids. Every feature check here is false except the two that
 * accept ids beginning with the same fixed prefix, and the constructor parses no sub-type or
 * version.
 */
package com.welrerio.wifi.Device.ModuleType;

import android.util.Log;

public class ModuleType_ZG_OLD extends BaseModuleType {
    @Override
    public boolean isExtendedSupported() {
        return false;
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    @Override
    public boolean isSubTypeOne() {
        return false;
    }

    @Override
    public boolean isSupportedThree() {
        return false;
    }

    @Override
    public boolean isVersionAtLeast10() {
        return false;
    }

    public ModuleType_ZG_OLD(String moduleId) {
        super(moduleId);
    }

    @Override
    public boolean isSupportedOne() {
        return this.moduleId.startsWith("AK001-ZJ2");
    }

    @Override
    public boolean isSupportedTwo() {
        // Logs the id at debug level on every call.
        Log.d("TAG", "old moduleId:" + this.moduleId);
        return this.moduleId.startsWith("AK001-ZJ2");
    }
}
