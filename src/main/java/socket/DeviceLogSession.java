/*
 * The caller calls connect, then sendAndReceive, then close. Read timeouts change during a reply:
 * the first read may wait up to FIRST_BYTE_TIMEOUT_MS, and every read after data has arrived waits
 * only QUIET_MS.
 */
package socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * One short TCP exchange with a device on the LAN: connect, send a command, collect the whole
 * reply (until the device closes the connection or stays quiet for QUIET_MS), close.
 */
public class DeviceLogSession {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int FIRST_BYTE_TIMEOUT_MS = 5000;
    private static final int QUIET_MS = 500;

    private final String host;
    private Socket socket;

    public DeviceLogSession(String host) {
        this.host = host;
    }

    public void connect(int port) throws IOException {
        // Closes any earlier socket first, so a session owns at most one socket at a time.
        close();
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
    }

    /**
     * Throws SocketTimeoutException when the device sends nothing within FIRST_BYTE_TIMEOUT_MS.
     */
    public byte[] sendAndReceive(byte[] command) throws IOException {
        // Requires a prior connect; with no socket this line throws a NullPointerException.
        socket.getOutputStream().write(command);
        socket.getOutputStream().flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        socket.setSoTimeout(FIRST_BYTE_TIMEOUT_MS);
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                reply.write(buffer, 0, read);
                // Once bytes have arrived, the shorter timeout ends the reply. A device that sends
                // two chunks and then goes quiet is answered about 500 ms after the second chunk.
                socket.setSoTimeout(QUIET_MS);
            }
        } catch (SocketTimeoutException e) {
            // A timeout is an error only when nothing has arrived; otherwise it is the normal end
            // of the reply.
            if (reply.size() == 0) {
                throw e;
            }
        }
        return reply.toByteArray();
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            // The field is set to null even when close throws, so a later connect begins afresh.
            socket = null;
        }
    }
}
