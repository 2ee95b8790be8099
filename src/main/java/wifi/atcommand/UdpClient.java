/*
 * Wraps one DatagramSocket. open() binds it, and send() addresses PORT at getTargetAddress(),
 * which subclasses may override. sendAndReceive() then waits for a single reply datagram on the
 * same socket.
 */
package wifi.atcommand;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import registry.ClientRegistry;

/**
 * One AT-command dialogue with a module over UDP port 48899. Requests are plain strings; a reply
 * is the text of the next datagram, or "" when none comes before the timeout.
 */
public class UdpClient {
    public static final int PORT = 48899;
    public static final int DEFAULT_TIMEOUT = 3000;

    private final String deviceIP;
    /**
     * Null until open() succeeds, and send or sendAndReceive need it set.
     */
    private DatagramSocket socket;

    public UdpClient(String deviceIP) {
        this.deviceIP = deviceIP;
    }

    protected String getTargetAddress() {
        return this.deviceIP;
    }

    public boolean open() {
        return open(0);
    }

    /**
     * Opens on the given local port; 0 picks a free one.
     */
    public boolean open(int localPort) {
        try {
            // A failed bind returns false and leaves the field as it was.
            socket = new DatagramSocket(localPort);
            socket.setBroadcast(true);
            ClientRegistry.getInstance().registerUdpSocket(socket);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void send(String message) throws IOException {
        // getBytes uses the platform default charset.
        byte[] data = message.getBytes();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(getTargetAddress()), PORT));
    }

    public String sendAndReceive(String message) throws IOException {
        return sendAndReceive(message, DEFAULT_TIMEOUT);
    }

    public String sendAndReceive(String message, int timeout) throws IOException {
        send(message);
        // A reply longer than 1024 bytes is cut to the buffer size.
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // The timeout is set on every call, so each request waits as long as its own argument
        // says.
        socket.setSoTimeout(timeout);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            // A reply that does not arrive in time gives "" instead of an exception, while other
            // IO errors still throw.
            return "";
        }
        // Only the received bytes are decoded, and surrounding whitespace such as a trailing line
        // end is trimmed.
        return new String(packet.getData(), packet.getOffset(), packet.getLength()).trim();
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
