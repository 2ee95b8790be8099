/*
 * Appends one line per fact to the given log and returns the log for chaining. It records the
 * phone model and Android release, then the active network's kind, its link addresses, default
 * gateways and DNS servers, then the operator name. Every lookup is null-checked, so with no
 * active network the log gets "network: none" and the link lines are left out.
 */
package netdiag;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.InetAddress;

import network.WifiHelper;

/**
 * The phone's side of a network diagnosis: model, system, active network, its addresses,
 * gateway and DNS servers, and the mobile operator.
 */
public class NetworkInfoCollector {
    public StringBuilder appendNetworkInfo(StringBuilder log, Context context) {
        log.append("phone:").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\tAndroid ").append(Build.VERSION.RELEASE).append('\n');
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null) {
            log.append("network: none\n");
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            log.append("network: Wi-Fi\tSSID:").append(new WifiHelper(context).getSsid()).append('\n');
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            log.append("network: mobile\n");
        } else {
            log.append("network: other\n");
        }
        LinkProperties link = network == null ? null : cm.getLinkProperties(network);
        if (link != null) {
            // The list is appended through its toString, so all addresses, each with its prefix
            // length, share one bracketed line.
            log.append("address:").append(link.getLinkAddresses()).append('\n');
            for (RouteInfo route : link.getRoutes()) {
                // Only default routes that have a gateway are logged; several default routes, such
                // as one for IPv4 and one for IPv6, give several gateway lines.
                if (route.isDefaultRoute() && route.getGateway() != null) {
                    log.append("gateway:").append(route.getGateway().getHostAddress()).append('\n');
                }
            }
            for (InetAddress dns : link.getDnsServers()) {
                log.append("DNS:").append(dns.getHostAddress()).append('\n');
            }
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The operator line is written on any network kind, including Wi-Fi, whenever a
            // TelephonyManager is available.
            log.append("operator:").append(tm.getNetworkOperatorName()).append('\n');
        }
        return log;
    }
}
