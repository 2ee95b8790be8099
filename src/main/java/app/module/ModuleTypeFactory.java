package app.module;

import com.welrerio.wifi.Device.ModuleType.BaseModuleType;
import com.welrerio.wifi.Device.ModuleType.ModuleType_ZG_2_0;
import com.welrerio.wifi.Device.ModuleType.ModuleType_ZG_OLD;

/**
 * Picks the module type class from a module id: ZG 2.0 ids ("AK001-ZJ2" plus series, subtype and
 * version), other "AK" ids, and the rest (HF modules) as the base type.
 */
public abstract class ModuleTypeFactory {
    public static BaseModuleType parse(String moduleId) {
        if (moduleId == null) {
            moduleId = "";
        }
        if (moduleId.startsWith("AK001-ZJ2") && moduleId.length() >= 11 && moduleId.substring(11).matches("\\d*")) {
            return new ModuleType_ZG_2_0(moduleId);
        }
        if (moduleId.startsWith("AK")) {
            return new ModuleType_ZG_OLD(moduleId);
        }
        return new BaseModuleType(moduleId);
    }

    public static BaseModuleType fromName(String moduleName) {
        return parse(moduleName);
    }
}
