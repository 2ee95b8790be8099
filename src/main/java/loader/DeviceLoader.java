/*
 * Supplies the device list's inputs at call time. Each getParams call asks a new WifiHelper for
 * the current SSID, and the token and the skip flag are read from AppSettings whenever they are
 * asked for.
 */
package loader;

import android.content.Context;

import app.user.AppSettings;
import network.WifiHelper;

/**
 * What the device list loads with: the Wi-Fi network the phone is on (ConnectionManager
 * .startLoadDevices takes its SSID) and the cloud token.
 */
public class DeviceLoader {
    /** Set to true to stop the list from offering the "device cannot be reached" help. */
    public static final String KEY_SKIP_CONNECTION_CHECK = "SKIP_CONNECTION_CHECK";

    private final Context context;

    public DeviceLoader(Context context) {
        this.context = context;
    }

    /** The SSID of the current Wi-Fi network, "" when there is none. */
    public String getParams() {
        return new WifiHelper(context).getSsid();
    }

    /** The cloud session token, "" when signed out. */
    public String getToken() {
        return AppSettings.getInstance().getToken();
    }

    /**
     * The flag defaults to false, so the help is offered until the flag has been stored as true.
     */
    public static boolean isCheckSkipped(Context context) {
        return AppSettings.getInstance().getBoolean(KEY_SKIP_CONNECTION_CHECK, false);
    }
}
