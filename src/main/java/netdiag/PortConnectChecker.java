/*
 * Opens a TCP socket to host:port and closes it at once, logging either the elapsed milliseconds
 * or the failure, and leaves the outcome in connected.
 */
package netdiag;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that a TCP connection to host:port can be opened; connected holds the last result.
 */
public class PortConnectChecker {
    private static final int TIMEOUT_MS = 5000;

    public boolean connected;

    public StringBuilder check(StringBuilder log, String host, int port) {
        log.append("\nconnect ").append(host).append(':').append(port).append(" ... ");
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            connected = true;
            log.append("ok, ").append(System.currentTimeMillis() - start).append(" ms\n");
        } catch (IOException | IllegalArgumentException e) {
            connected = false;
            log.append("failed: ").append(e).append('\n');
        }
        return log;
    }
}
