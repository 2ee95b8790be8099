/*
 * A process-wide singleton. Its single Network field is written by the connectivity callback and
 * read by register calls from socket threads. init must be called before any binding can happen;
 * until the first Wi-Fi network is reported, every register call returns without doing anything.
 */
package registry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

import app.user.Logger2;

/**
 * Keeps the device sockets on Wi-Fi: init watches for the Wi-Fi network, and each socket
 * registered before it connects is bound to it, so traffic to a light on a Wi-Fi without internet
 * does not go out over mobile data. Without a known Wi-Fi network sockets are left as they are.
 */
public class ClientRegistry {
    private static final ClientRegistry INSTANCE = new ClientRegistry();
    /**
     * Volatile because the callback thread writes it while other threads read it. It always holds
     * the most recently available Wi-Fi network.
     */
    private volatile Network wifiNetwork;

    public static ClientRegistry getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        manager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                wifiNetwork = network;
            }

            @Override
            public void onLost(Network network) {
                // The field is cleared only when the lost network is the one currently held, so
                // losing an older network does not cancel binding to a newer one.
                if (network.equals(wifiNetwork)) {
                    wifiNetwork = null;
                }
            }
        });
    }

    public void register(Socket socket) {
        // Reads the field once into a local, so the null check and bindSocket use the same value
        // even if the callback clears the field in between.
        Network network = wifiNetwork;
        if (network == null || socket == null) {
            return;
        }
        try {
            // Android accepts the binding only before the socket connects. A failure is logged and
            // the socket stays on the default route.
            network.bindSocket(socket);
        } catch (IOException e) {
            Logger2.error("ClientRegistry", "bind to Wi-Fi failed: " + e.getMessage());
        }
    }

    public void registerTcpSocket(Socket socket) {
        register(socket);
    }

    /**
     * Same steps as register, but for UDP sockets.
     */
    public void registerUdpSocket(DatagramSocket socket) {
        Network network = wifiNetwork;
        if (network == null || socket == null) {
            return;
        }
        try {
            network.bindSocket(socket);
        } catch (IOException e) {
            Logger2.error("ClientRegistry", "bind to Wi-Fi failed: " + e.getMessage());
        }
    }
}
