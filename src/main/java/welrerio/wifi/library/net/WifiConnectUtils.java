/*
 * Connects to a wifi network through saved WifiManager configurations and reports success or
 * failure to one listener. connect enables a saved configuration for the scanned SSID or, failing
 * that, builds and adds a new one. Both paths record the target SSID and configuration and, with
 * fine location permission, register a connectivity broadcast receiver and start a background
 * wait. When a broadcast shows wifi active on the target SSID, the receiver marks the attempt
 * connected, unregisters itself and reports success, at most once in any 5000 ms. If 25 one-second
 * checks pass first, the wait thread posts to a main-looper handler that unregisters the receiver
 * and reports failure.
 */
package welrerio.wifi.library.net;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class WifiConnectUtils implements WifiConnector {
    /**
     * A new receiver is created on each registration and the field is nulled when it is
     * unregistered, so unregisterReceiver acts only once per registration.
     */
    private NetworkChangeBroadcastReceiver networkReceiver;
    /**
     * Notified of a successful or failed wifi connection attempt.
     */
    private ConnectionListener listener;
    private WifiManager wifiManager;
    private Context context;
    /**
     * Set true by the receiver on a matching connection and reset when a wait starts; the wait
     * thread polls it to stop early.
     */
    private boolean connected = false;
    /**
     * Cleared when success is reported and set again by a Timer 5000 ms later, so a second success
     * inside that window is not reported.
     */
    private AtomicBoolean reconnectAllowed = new AtomicBoolean();
    /**
     * Incremented for each wait, so a thread from an earlier wait stops without reporting.
     */
    private final AtomicInteger waitGeneration = new AtomicInteger();
    /**
     * SSID in the form stored in the attempt's configuration, which is quoted for configurations
     * built or found here; it is passed to the listener on both success and failure.
     */
    private String targetSsid = "";

    /**
     * The receiver reads this SSID when wifi connects, so it is assigned before registerReceiver
     * on both connect paths.
     */
    public WifiConfiguration currentConfig;

    public WifiConnectUtils(Context context) {
        this.context = context;
        reconnectAllowed.set(true);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns the saved configuration whose SSID equals the name wrapped in double quotes, or null
     * without fine location permission or a match.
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

    private static int getSecurityType(ScanResult scanResult) {
        final String capabilities = scanResult.capabilities;
        // Any string containing WPA, including WPA2 and WPA3 forms, yields 19, so WEP is checked
        // only when WPA is absent.
        if (Pattern.matches("(?i).*WPA.*", capabilities)) {
            // WPA & WPA2
            return 19;
        } else if (Pattern.matches("(?i).*WEP.*", capabilities)) {
            // WEP Network
            return 18;
        } else {
            // OPEN Network
            return 17;
        }
    }

    /**
     * Runs on the main thread; message 3 is the one the wait thread sends when its retries run
     * out.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                unregisterReceiver();
                if (listener != null) {
                    listener.onConnectFailure(targetSsid);
                }
            }
        }
    };

    /**
     * Retrieves the type of network that is currently used to access the
     * Internet.
     *
     * @param context A context object used to access system services.
     */
    private static int queryNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return CONNECTIVITY_TYPE_NONE;

        // No active network, or a type other than wifi or mobile, gives CONNECTIVITY_TYPE_NONE.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return CONNECTIVITY_TYPE_WIFI;
        }
        if (networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return CONNECTIVITY_TYPE_MOBILE;
        }
        return CONNECTIVITY_TYPE_NONE;
    }

    private void registerReceiver() {
        // Each call builds a fresh receiver and keeps only the latest in networkReceiver, so
        // callers unregister the previous one first, as both connect paths do.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeBroadcastReceiver();
        networkReceiver.setListener(new NetworkEventListener() {
            @Override
            public void onConnected() {
                // getSSID returns the name in quotes, matching the quoted SSID in currentConfig,
                // so the check compares like with like.
                if (isCurrentSsid(currentConfig.SSID)) {
                    // With no listener, the attempt is neither marked connected nor unregistered,
                    // so the wait thread still runs out and the handler then unregisters the
                    // receiver.
                    if(listener == null) {
                        return;
                    }
                    WifiConnectUtils.this.connected = true;
                    unregisterReceiver();
                    // Checks and clears the gate in one step, so only the first matching success
                    // in the window is reported.
                    synchronized (this) {
                        if (reconnectAllowed.get()) {
                            reconnectAllowed.set(false);
                            listener.onConnectSuccess(targetSsid);
                            // The gate reopens after 5000 ms; for example attempts that succeed at
                            // 0 s and 3 s report once, and attempts at 0 s and 6 s report twice.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    reconnectAllowed.set(true);
                                }
                            }, 5000);
                        }

                    }
                }
            }

            // Losing wifi or switching to mobile data does not end the attempt; only a matching
            // connection or the wait thread's timeout does.
            @Override
            public void onDisconnected() {

            }

            @Override
            public void onWifiOff() {

            }


        });
        // If registration throws, the reference is dropped, so no success can be seen and a
        // running wait ends in a failure report.
        try {
            context.registerReceiver(networkReceiver, intentFilter);
        } catch (Exception e) {
            networkReceiver = null;
        }
    }

    /**
     * Errors are printed and the reference is cleared either way, so a second call does nothing.
     */
    private void unregisterReceiver() {
        if (networkReceiver != null) {
            try {
                context.unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            networkReceiver = null;
        }
    }

    private void waitForConnection() {
        // Reset before the thread starts so that a success from an earlier attempt does not end
        // this wait.
        connected = false;
        // Each wait takes a new number; for example a second connect ten seconds in moves it from
        // 1 to 2, and the first thread returns at its next check without reporting.
        final int generation = waitGeneration.incrementAndGet();
        new Thread() {
            @Override
            public void run() {
                int retryLimit = 25;
                int retries = 0;
                // Checks once a second, so a timeout is reported roughly 25 seconds after the wait
                // starts.
                while (retries < retryLimit) {
                    if (connected || generation != waitGeneration.get()) {
                        return;
                    }
                    SystemClock.sleep(1000);
                    retries++;
                }
                // Checked again after the loop, so a wait replaced during the last sleep sends no
                // failure.
                if (generation == waitGeneration.get()) {
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }


    @Override
    public void setConnectionListener(ConnectionListener le) {
        listener = le;
    }

    @Override
    public void reportFailure(String ssid) {
        // Quotes are removed because findConfiguredNetwork adds them back; for example a quoted
        // Home becomes Home and matches the saved quoted SSID.
        ssid = ssid.replaceAll("\"", "");
        WifiConfiguration config = findConfiguredNetwork(ssid);
        if (config != null) {
            wifiManager.removeNetwork(config.networkId);
            Log.d("Welrerio", "removeNetwork :" + ssid);
        }
    }

    @Override
    public void connect(ScanResult scanResult, String wifiPassword) {
        // The receiver is replaced and currentConfig set before enableNetwork, so the broadcast
        // that follows is matched against this network; passing true also disables other saved
        // networks.
        WifiConfiguration existingConfig = findConfiguredNetwork(scanResult.SSID);
        if (existingConfig != null) {
            unregisterReceiver();
            targetSsid = existingConfig.SSID;
            currentConfig = existingConfig;
            registerReceiver();
            wifiManager.enableNetwork(existingConfig.networkId, true);
            waitForConnection();
            return;
        }
        // Reached when no saved configuration matches, including whenever fine location permission
        // is missing.
        WifiConfiguration newWifiConfiguration = createConfiguration(scanResult, wifiPassword);
        connectWithConfig(newWifiConfiguration);
    }


    /**
     * Without fine location permission, only addNetwork runs; no receiver or wait is started for
     * the attempt.
     */
    public void connectWithConfig(WifiConfiguration newWifiConfiguration) {
        unregisterReceiver();
        targetSsid = newWifiConfiguration.SSID;
        currentConfig = newWifiConfiguration;
        wifiManager.addNetwork(newWifiConfiguration);
        List<WifiConfiguration> existingConfigs = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            existingConfigs = wifiManager.getConfiguredNetworks();
            registerReceiver();
            if (existingConfigs != null) {
                for (WifiConfiguration ec : existingConfigs) {
                    // Compares quoted SSIDs, so each saved entry for this network is enabled with
                    // the others disabled.
                    if (ec != null && ec.SSID != null && ec.SSID.equals(newWifiConfiguration.SSID)) {
                        wifiManager.enableNetwork(ec.networkId, true);
                    }
                }
            }
            wifiManager.saveConfiguration();
            wifiManager.reconnect();
            waitForConnection();
        }
    }


    public void connectWithCredentials(String ssid, String wifiPassword, int cipherType) {
        // Returns without action for a null or empty SSID or a null password; an empty password
        // still goes ahead.
        if (TextUtils.isEmpty(ssid) || wifiPassword == null) return;
        WifiConfiguration newWifiConfiguration = buildConfiguration(ssid, wifiPassword, cipherType);
        connectWithConfig(newWifiConfiguration);
    }


    public WifiConfiguration createConfiguration(ScanResult scanResult, String wifiPassword) {
        // Every WPA variant maps to 19 here, so it gets the WPA settings in buildConfiguration.
        return buildConfiguration(scanResult.SSID, wifiPassword, getSecurityType(scanResult));
    }

    /**
     * Builds a configuration; cipherType is 17 for an open, 18 for a WEP and 19 for a WPA network.
     */
    public WifiConfiguration buildConfiguration(String ssid, String wifiPassword, int cipherType) {
        WifiConfiguration newWifiConfiguration = new WifiConfiguration();
        // All five sets are cleared so that only the flags set below for the chosen cipherType are
        // allowed.
        newWifiConfiguration.allowedAuthAlgorithms.clear();
        newWifiConfiguration.allowedGroupCiphers.clear();
        newWifiConfiguration.allowedKeyManagement.clear();
        newWifiConfiguration.allowedPairwiseCiphers.clear();
        newWifiConfiguration.allowedProtocols.clear();
        // The quoted form is what findConfiguredNetwork and isCurrentSsid compare against.
        newWifiConfiguration.SSID = "\"" + ssid + "\"";

        findConfiguredNetwork(ssid);

        // A cipherType other than 17, 18 or 19 matches no branch, leaving only the quoted SSID and
        // empty sets.
        if (cipherType == 17) {
            newWifiConfiguration.hiddenSSID = true;
            newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (cipherType == 18) {
            newWifiConfiguration.hiddenSSID = true;
            // Wrapping the key in quotes marks it as an ASCII passphrase rather than hex digits,
            // as with the WPA key below.
            newWifiConfiguration.wepKeys[0] = "\"" + wifiPassword + "\"";
            newWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            newWifiConfiguration.wepTxKeyIndex = 0;
        }
        if (cipherType == 19) {
            newWifiConfiguration.preSharedKey = "\"" + wifiPassword + "\"";
            newWifiConfiguration.hiddenSSID = true;
            newWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            newWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        }
        return newWifiConfiguration;
    }

    /**
     * WifiInfo usually reports the SSID in quotes; no info or no SSID gives an empty string.
     */
    public String getCurrentSsid() {
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        return connectionInfo != null && connectionInfo.getSSID() != null ? connectionInfo.getSSID() : "";
    }

    /**
     * True only when wifi is the active network and the given SSID equals the current one exactly,
     * quotes included; null gives false.
     */
    public boolean isCurrentSsid(String targetSsid) {
        if (queryNetworkType(context) != WifiConnectUtils.CONNECTIVITY_TYPE_WIFI) return false;
        if (targetSsid == null) return false;
        if (targetSsid.equals(getCurrentSsid())) return true;
        return false;
    }




    /**
     * This class passes the quoted SSID from its configuration, while the specifier connector
     * passes the scan result's SSID.
     */
    public interface ConnectionListener {
        void onConnectSuccess(String ssid);

        void onConnectFailure(String ssid);
    }

    /**
     * The receiver maps wifi to onConnected, mobile to onWifiOff and no network to onDisconnected.
     */
    private interface NetworkEventListener {
        void onConnected();

        void onDisconnected();

        void onWifiOff();
    }


    /**
     * setListener must come before registration, because onReceive calls the listener without a
     * null check.
     */
    public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
        private NetworkEventListener eventListener;

        @Override
        public void onReceive(Context context, Intent intent) {
            // 如果相等的话就说明网络状态发生了变化
            if (intent != null && !TextUtils.isEmpty(intent.getAction())
                    && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                    .getAction())) {
                int netWorkState = queryNetworkType(context);

                switch (netWorkState) {
                    case CONNECTIVITY_TYPE_WIFI:
                        eventListener.onConnected();
                        break;

                    case CONNECTIVITY_TYPE_MOBILE:
                        eventListener.onWifiOff();
                        break;
                    case CONNECTIVITY_TYPE_NONE:
                        eventListener.onDisconnected();
                        break;

                    default:
                        break;

                }

            }
        }


        public void setListener(NetworkEventListener le) {
            eventListener = le;
        }

    }


    /**
     * Only the fact that these three values differ matters to queryNetworkType and the receiver's
     * switch.
     */
    private static final int CONNECTIVITY_TYPE_WIFI = 0;
    private static final int CONNECTIVITY_TYPE_MOBILE = 1;
    private static final int CONNECTIVITY_TYPE_NONE = -1;
}
