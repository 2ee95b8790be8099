/*
 * A plain holder passed between the sharing and scanning screens.
 */
package share;

/**
 * A device shared by QR code: the settings screen writes it as JSON into the code, the scanner
 * reads it back and stores the device.
 */
public class ShareInfo {
    private int deviceType;
    private String macAddress;
    private String name;
    private String moduleType;
    private int ledVersion;
    private String id;

    /**
     * name and id are stored alongside the other fields but have no getters in this class.
     */
    public ShareInfo(int deviceType, String macAddress, String name, String moduleType, int ledVersion, String id) {
        this.deviceType = deviceType;
        this.macAddress = macAddress;
        this.name = name;
        this.moduleType = moduleType;
        this.ledVersion = ledVersion;
        this.id = id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModuleType() {
        return moduleType;
    }

    public int getLedVersion() {
        return ledVersion;
    }
}
