/*
 * Sends byte commands to a device and waits for its reply. If the given ControllerClient is a
 * ProtocolClient, a SyncDeviceCommander handles the exchange; otherwise it uses a TcpClient,
 * either its own or the ControllerClient's. In sendChunk the caller's thread writes the command
 * and waits on lock. onReceived, called by the TcpClient or as a ControllerClient data listener,
 * appends incoming bytes and notifies once expectedLength is met. An expectedLength of -1 means no
 * request is waiting, and 0 means any first data completes one. Requests from all instances are
 * serialized through the static connectLock.
 */
package com.welrerio.wifi.COMM;

import java.util.ArrayList;

import app.user.Logger2;

import tcp.TcpClient;

import registry.ClientRegistry;
import util.HexUtils;

public class LedCommandClient implements ClientTransport, ControllerClient.DataListener {
    String host;
    boolean connected;
    TcpClient connection;
    private ControllerClient device;
     private SyncDeviceCommander delegate;
    public LedCommandClient(String host) {
        this.host = host;
    }

    public LedCommandClient(String host, ControllerClient client) {
        this.host = host;
        this.device = client;
        this.setConnection(client.getSocketClient());
        client.addDataListener(this);
        if (client instanceof ProtocolClient)
            this.delegate= new SyncDeviceCommander((ProtocolClient)client);
    }

    /**
     * Byte objects for the current request; null means nothing has arrived yet.
     */
    ArrayList receivedBytes;
    int expectedLength = -1;
    private final Object lock = new Object();
    /**
     * Static, so connects and requests of every instance exclude each other.
     */
    static Object connectLock = new Object();

    @Override
    public void onReceived(byte[] data, int len) {
        Logger2.log("LEDCommandRequest onReceived:" + len);
        Logger2.log("Result received:" + HexUtils.toHex(data));
        // Example: with expectedLength 4, a 3-byte chunk is stored without notify; a following
        // 2-byte chunk makes 5 ≥ 4, so expectedLength goes back to -1 and the waiter gets all 5
        // bytes.
        if (this.expectedLength == -1) {
            Logger2.log("update skip");
            return;
        }
        synchronized (this.lock) {
            if (this.receivedBytes == null) {
                this.receivedBytes = new ArrayList();
            }
            for (int i = 0; i < len; i++) {
                byte b = data[i];
                this.receivedBytes.add(Byte.valueOf(b));
            }
            if (this.receivedBytes != null &&
                    (this.expectedLength == 0 || this.receivedBytes.size() >= this.expectedLength)) {
                this.expectedLength = -1;
                this.lock.notify();
                Logger2.log("update notify");
            }
        }
    }


    @Override
    public boolean isAvailable(int port) {
        boolean connected = this.isConnectedTo(port, 5000);
        return connected;
    }


    @Override
    public byte[] sendWithTimeout(byte[] request, int expectedLength) throws Exception {
        return this.sendChunk(request, 5000, expectedLength);
    }

    @Override
    public byte[] sendBytes(byte[] bytes) throws Exception {
        return this.sendChunk(bytes, 5000,0);
    }

    @Override
    public boolean isConnectedTo(int port, int timeout) {
        // Reuses the ControllerClient's connection when it reports connected; otherwise builds a
        // TcpClient to host and port under connectLock, so no request is in flight while it
        // connects.
        if (device!=null && device.isConnected())
            return true;
        Logger2.log("-------------connect");
        synchronized (connectLock) {
            this.connection = new TcpClient(this.host, port) {
                @Override
                public void onStateChanged(int status) {
                    // status 2 wakes up a request waiting in sendChunk
                    if (status == 2) {
                        // Notifies only when some bytes have arrived, so the woken sendChunk
                        // returns those bytes rather than failing.
                        synchronized (lock) {

                            if (receivedBytes != null)
                                lock.notify();
                        }
                    }
                }

                @Override
                public void onReceived(byte[] data, int len) {
                    LedCommandClient.this.onReceived(data, len);
                }
            };
            ClientRegistry.getInstance().registerTcpSocket(this.connection.getSocket());
            connected = this.connection.connect();
            return connected;
        }
    }

    @Override
    public byte[] sendChunk(byte[] cmd, int timeout, int expectedLength) throws Exception{
        // A ProtocolClient device hands the whole exchange to SyncDeviceCommander.
        if(delegate!=null)
            return delegate.sendChunk(cmd,timeout,expectedLength);

        byte[] result;
        synchronized (connectLock) {
            synchronized (lock) {
                // The buffer is reset before writing so bytes from an earlier reply never join
                // this one.
                receivedBytes = null;
                this.expectedLength = expectedLength;
                connection.write(cmd);
                Logger2.log("---------wait lock:"+cmd);
                // wait releases lock so onReceived can add bytes; it returns on notify or after
                // timeout ms.
                lock.wait(timeout);
                // Only a complete absence of bytes counts as a time-out; if fewer than
                // expectedLength bytes arrived, those are returned.
                if (receivedBytes == null) {
                    this.expectedLength = -1;
                    throw new Exception("request time out:" + cmd + "!");
                }

                result = new byte[receivedBytes.size()];
                for (int i = 0; i < receivedBytes.size(); i++) {
                    result[i] = (Byte) receivedBytes.get(i);
                }
                receivedBytes = null;
                this.expectedLength = -1;
            }

            return result;
        }
    }

    @Override
    public synchronized void release() {
        // Only a connection this object owns is closed, never the socket client of the
        // ControllerClient.
        if(connection!=null && (device==null || device.getSocketClient()!=connection)) {
            Logger2.log("-------------close connect");
            connection.close();
            connection=null;
        }
        this.clearConnection();
    }

    public void sendCommandAsync(byte[] cmd) {
        // expectedLength -1 makes onReceived log and drop any reply to this fire-and-forget
        // command.
        this.receivedBytes = null;
        this.expectedLength = -1;
        this.connection.writeAsync(cmd);
    }

    public void sendCommand(byte[] cmd) {
        this.receivedBytes = null;
        this.expectedLength = -1;
        this.connection.write(cmd);
    }

    public void clearConnection() {
        this.connection = null;
        if (this.device != null)
            this.device.removeDataListener(this);
    }

    public ControllerClient getGateway() {
        return this.device;
    }

    public void setConnection(TcpClient connection) {
        this.connection = connection;
    }

    public byte[] requestWithTimeout(byte[] message, int timeout) throws Exception {
        // Length 0 means the first data received completes the request.
        return this.sendChunk(message, timeout, 0);
    }
}
