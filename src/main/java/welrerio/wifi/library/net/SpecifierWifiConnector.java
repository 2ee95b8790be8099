/*
 * Connects to a wifi network picked from a scan result by asking the connectivity service for a
 * matching network, and forwards the outcome to one listener. connect stores the scan result as
 * pending, drops any earlier request, and builds a specifier from the SSID plus a passphrase
 * chosen by security type. When the system answers, the shared callback logs the pending SSID and
 * passes it to the listener, and it unregisters itself only on failure. reportFailure works on its
 * own, deleting the saved wifi configuration for a given SSID.
 */
package welrerio.wifi.library.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.regex.Pattern;

import app.user.Logger2;

public class SpecifierWifiConnector implements WifiConnector {
    private Context context;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * The same callback object serves every request, so unregistering it cancels whichever request
     * is current.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private static SpecifierWifiConnector instance;
    private WifiConnectUtils.ConnectionListener listener;
    ScanResult pendingScanResult;

    private SpecifierWifiConnector(Context context) {
        this.networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                handleConnectSuccess(network);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                handleConnectFailed();
            }
        };
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /**
     * Returns the saved configuration whose SSID equals the given name wrapped in double quotes,
     * or null when fine location permission is missing or nothing matches; for example Home
     * matches a saved SSID stored as "Home" with its quotes.
     */
    private WifiConfiguration findConfiguredNetwork(String ssid) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        List<WifiConfiguration> existingNetworks = wifiManager.getConfiguredNetworks();

        if (existingNetworks != null) {
            for (WifiConfiguration existingConfig : existingNetworks) {
                if (!TextUtils.isEmpty(existingConfig.SSID) && existingConfig.SSID.equals("\"" + ssid + "\"")) {
                    return existingConfig;
                }
            }
        }

        return null;
    }

    /**
     * Creates the instance on the first call; later calls return that instance and ignore their
     * context argument.
     */
    public static SpecifierWifiConnector getInstance(Context context) {
        if (instance == null) {
            instance = new SpecifierWifiConnector(context);
        }
        return instance;
    }

    /**
     * Returns 1 for WPA, 4 for WPA2, 5 for WPA3, 6 for WEP and 0 for an open network.
     */
    private int getSecurityType(ScanResult scanResult) {
        String capabilities = scanResult.capabilities;

        // WPA3 and WPA2 are tested before plain WPA because any string containing WPA2 also
        // matches the WPA pattern; for example [WPA2-PSK-CCMP] gives 4, not 1.
        if (Pattern.matches("(?i).*WPA3.*", capabilities)) {
            return 5;
        } else if (Pattern.matches("(?i).*WPA2.*", capabilities)) {
            return 4;
        } else if (Pattern.matches("(?i).*WPA.*", capabilities)) {
            return 1;
        } else if (Pattern.matches("(?i).*WEP.*", capabilities)) {
            return 6;
        } else {
            return 0;
        }
    }

    /**
     * Reached through onUnavailable, which also fires when the 20000 ms request timeout passes;
     * reports the pending SSID, or an empty string if none is pending.
     */
    private void handleConnectFailed() {
        unregisterNetworkCallback();
        String ssid = pendingScanResult != null ? pendingScanResult.SSID : "";
        Logger2.log("NewWifiConnectUtils onWifiConnectFailed ssid:" + ssid);
        if (listener != null) {
            listener.onConnectFailure(ssid);
        }
    }

    private void handleConnectSuccess(Network network) {
        String ssid = pendingScanResult != null ? pendingScanResult.SSID : "";
        Logger2.log("NewWifiConnectUtils onWifiConnectSuccessful ssid:" + ssid);
        if (listener != null) {
            listener.onConnectSuccess(ssid);
        }
    }

    @Override
    public void setConnectionListener(WifiConnectUtils.ConnectionListener le) {
        this.listener = le;
    }

    @Override
    public void reportFailure(String ssid) {
        // Quotes are removed because findConfiguredNetwork adds its own.
        ssid = ssid.replaceAll("\"", "");
        WifiConfiguration config = findConfiguredNetwork(ssid);
        if (config != null) {
            wifiManager.removeNetwork(config.networkId);
            Log.d("Welrerio", "removeNetwork :" + ssid);
        }
    }

    @Override
    public void connect(ScanResult scanResult, String wifiPassword) {
        // A new request, for any SSID, drops the previous request first.
        if (pendingScanResult != null) {
            unregisterNetworkCallback();
        }
        pendingScanResult = scanResult;
        WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder().setSsid(scanResult.SSID);
        int securityType = getSecurityType(scanResult);
        // WPA (1) and WPA2 (4) both get a WPA2 passphrase and WPA3 (5) a WPA3 one; for WEP (6) and
        // open (0) only the SSID is set.
        switch (securityType) {
            case 6:
                break;
            case 1:
            case 4:
                specifierBuilder.setWpa2Passphrase(wifiPassword);
                break;
            case 0:
                break;
            case 5:
                specifierBuilder.setWpa3Passphrase(wifiPassword);
                break;
        }

        // Drops the internet capability so that a wifi network without internet access can still
        // satisfy the request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifierBuilder.build())
                .build();
        connectivityManager.requestNetwork(request, networkCallback, 20000);
    }

    /**
     * Any exception, such as the one thrown for a callback that is not registered, is ignored, so
     * repeated calls do not throw.
     */
    public void unregisterNetworkCallback() {
        try {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                Logger2.log("NewWifiConnectUtils unregisterNetwork() ok");
            }
        } catch (Exception exception) {
        }
    }
}
