/*
 * Sends AT commands to the module at the phone's current DHCP gateway. The gateway is read anew on
 * every send, so the null address handed to the superclass is never used.
 */
package wifi.atcommand;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.welrerio.wifi.Common.App;

/**
 * An AT-command client for the module whose access point the phone has joined: the module is the
 * Wi-Fi gateway, so the address is the gateway handed out by its DHCP.
 */
public class SocketClient extends UdpClient {
    public SocketClient() {
        super(null);
    }

    @Override
    protected String getTargetAddress() {
        WifiManager wifi = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int gateway = wifi.getDhcpInfo().gateway;
        // The gateway int holds the first octet in its low byte, so 0x0104A8C0 gives 192.168.4.1.
        return (gateway & 255) + "." + (gateway >> 8 & 255) + "." + (gateway >> 16 & 255) + "." + (gateway >> 24 & 255);
    }
}
