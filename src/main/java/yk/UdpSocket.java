/*
 * Wraps a DatagramSocket bound at construction, so send() works at once, while receiving starts
 * only with open() on a daemon thread. The listener and the closed flag are written by callers and
 * read by that thread, hence volatile.
 */
package yk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A broadcast-enabled UDP socket on a local port (0 picks a free one). open() starts a thread that
 * hands every datagram to the receive listener until close().
 */
public class UdpSocket {
    public interface ReceiveListener {
        void onReceive(byte[] data);
    }

    private final DatagramSocket socket;
    private volatile ReceiveListener receiveListener;
    private volatile boolean closed = false;

    public UdpSocket(int localPort) throws SocketException {
        this.socket = new DatagramSocket(localPort);
        this.socket.setBroadcast(true);
    }

    public DatagramSocket getSocket() {
        return this.socket;
    }

    public void setReceiveListener(ReceiveListener listener) {
        this.receiveListener = listener;
    }

    public void open() {
        Thread receiver = new Thread(() -> {
            // One buffer serves every packet, so each datagram is copied out before the listener
            // sees it.
            byte[] buffer = new byte[1024];
            while (!closed) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    // close() makes a blocked receive throw, which ends the thread, and any other
                    // receive error ends it too.
                    break;
                }
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                // The field is read once, so a listener cleared after the null check is not then
                // called as null.
                ReceiveListener listener = receiveListener;
                if (listener != null) {
                    listener.onReceive(data);
                }
            }
        }, "UdpSocket");
        // The thread is a daemon, so a receiver still blocked does not keep the JVM running.
        receiver.setDaemon(true);
        receiver.start();
    }

    public void send(String message, String ip, int port) throws IOException {
        byte[] data = message.getBytes();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
    }

    public void close() {
        // The flag is set first, so a receiver between packets stops at its next check.
        closed = true;
        socket.close();
    }
}
