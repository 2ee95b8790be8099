/*
 * Reads the phone's Wi-Fi state through the system WifiManager on every call and caches nothing.
 * Each getter asks for a fresh WifiInfo and returns an empty or zero value in place of null, so
 * callers never have to null-check. Scans are a two-step affair: startScan asks the system to
 * scan, and getScanResults returns whatever list the system holds at that moment.
 */
package network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/** The phone's current Wi-Fi connection (SSID without quotes, BSSID, IPv4 address) and scans. */
public class WifiHelper {
    /**
     * Taken from the application context so that the helper does not keep an Activity alive. The
     * field may be null, which is why every method checks it before use.
     */
    private final WifiManager wifiManager;

    public WifiHelper(Context context) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiConnected() {
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // A network id of -1 means the phone is not associated with any network, so a WifiInfo
        // alone does not prove a connection.
        return info != null && info.getNetworkId() != -1;
    }

    /** The SSID of the connected network, or "" when there is none. */
    public String getSsid() {
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // The system reports UNKNOWN_SSID when no SSID can be read (for example when not
        // connected), and that case is folded into the same empty result as null.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // A UTF-8 name comes back wrapped in double quotes, so "\"Home\"" becomes Home. A value
        // without surrounding quotes is returned unchanged, and the length check keeps a lone
        // quote character from being stripped to nothing.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Alias of getSsid, kept so both spellings give the same result.
     */
    public String getSSID() {
        return getSsid();
    }

    public String getCurrentSsid() {
        return getSsid();
    }

    public String getBssid() {
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String bssid = info == null ? null : info.getBSSID();
        // Empty string rather than null when there is no connection info or no BSSID.
        return bssid == null ? "" : bssid;
    }

    /** First octet in the low byte, as WifiInfo gives it (see MathUtil.intToIp). */
    public int getIpAddress() {
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // 0 when no connection info is available.
        return info == null ? 0 : info.getIpAddress();
    }

    public boolean startScan() {
        // False both when there is no WifiManager and when the system refuses the scan request.
        return wifiManager != null && wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
        // Never null: an empty list stands for "no results", so callers can iterate straight away.
        return results == null ? new ArrayList<>() : results;
    }

    /** True for a channel frequency in the 5 GHz band (MHz). */
    public static boolean is5GHz(int frequency) {
        // Both bounds are exclusive, so 5180 gives true and 2437 gives false.
        return frequency > 4900 && frequency < 5900;
    }
}
