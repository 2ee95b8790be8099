/*
 * Declares how a caller joins a scanned network with a password, hears the outcome through a
 * listener, and clears a saved network after a failed try.
 */
package welrerio.wifi.library.net;

import android.net.wifi.ScanResult;

/**
 * Joins a Wi-Fi network: WifiConnectUtils through saved configurations, SpecifierWifiConnector
 * through a network request (API 29 and later).
 */
public interface WifiConnector {
    void setConnectionListener(WifiConnectUtils.ConnectionListener listener);

    void connect(ScanResult scanResult, String password);

    /**
     * After a failed connect: forgets the saved network of the SSID, so the next try takes the
     * new password.
     */
    void reportFailure(String ssid);
}
