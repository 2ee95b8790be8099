package standin.cloud;

/**
 * How the cloud stand-in reaches devices: the device stand-in implements this and is handed to
 * CloudServer.setDeviceLink. Commands travel as hex text, as the app sends them.
 */
public interface DeviceLink {

    /** Whether the device with this MAC is connected. */
    boolean isOnline(String macAddress);

    /** Delivers a command that expects no reply; false when the device could not take it. */
    boolean send(String macAddress, String hexData);

    /**
     * Delivers a command and waits for the device's reply of responseCount bytes; returns the
     * reply as hex, or null when none came.
     */
    String request(String macAddress, String hexData, int responseCount);
}
