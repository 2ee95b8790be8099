package welrerio.wifi.library.model;

import java.io.Serializable;

/**
 * A Wi-Fi module found on the LAN. The discovery reply (to "HF-A11ASSISTHREAD" on UDP 48899) is
 * one line "ip,mac,moduleId" with an optional ",name".
 */
public class Module implements Serializable {
    private String ip;
    private String macAddress;
    private String moduleId;
    private String name;

    /**
     * Null when the text is not a discovery reply.
     */
    public static Module parse(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split(",");
        if (parts.length < 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        Module module = new Module();
        module.setIp(parts[0].trim());
        module.setMacAddress(parts[1].trim());
        module.setModuleId(parts[2].trim());
        module.name = parts.length > 3 ? parts[3].trim() : module.moduleId;
        return module;
    }

    public String getIp() {
        return this.ip;
    }

    public String getIpAddress() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getModuleId() {
        return this.moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModel() {
        return this.moduleId;
    }

    public String getName() {
        return this.name;
    }
}
