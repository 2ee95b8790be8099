/*
 * Mutable holder of SSID, IP, target and module values as public fields.
 */
package device.report;

public class ConnectRemoteError {
    public String successSsid;
    public String deviceSsid;
    public int deviceIp;
    public int toSsid;
    public String recentSsid;
    public int recentIp;
    public int moduleId;
}
