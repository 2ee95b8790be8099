/*
 * Keeps a TCP session to a controller on port 5577, queries its state and reports results to one
 * ControllerListener on the main thread. connect() arms a 5 s timeout and opens the socket on a
 * new thread. When TcpClient reports state 3, a status query is sent, and reply bytes are buffered
 * until getReplyLength() is reached and passed to the subclass's parseState. A parsed state
 * cancels the timeout, is posted as message 0 and starts a 30 s heartbeat that re-queries.
 * Timeouts, socket failures and unanswered heartbeats disconnect and post message 1 or 3.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import util.HexUtils;
import app.user.Logger2;
import registry.ClientRegistry;
import tcp.TcpClient;

public abstract class ControllerClient {
    ControllerListener listener;
    String ip = "";
    /**
     * Guarded by the ControllerClient.class monitor, which is shared by every instance, in add,
     * remove and the receive loop.
     */
    public Set dataListeners = new HashSet<>();
    /**
     * Set true when TcpClient reports state 3 and false on states 1 and 2; sendData and the
     * heartbeat check it.
     */
    boolean connected2 = false;
    Timer timeoutTimer;
    Timer heartbeatTimer;
    TcpClient socketClient;
    BaseDeviceInfo deviceInfo;
    /**
     * Set by the music screens while the device follows the microphone.
     */
    public boolean musicMode = false;

    public interface DataListener {
        void onReceived(byte[] value, int status);
    }

    public interface ControllerListener {
        void onDataReceived(ControllerClient client, byte[] data, int length);

        void onStateChanged(ControllerClient client, DeviceState state);

        void onStateUpdated(ControllerClient client, DeviceState state);

        void onDisconnected(ControllerClient client);

        void onTimeout(ControllerClient client);
    }

    // 0: state received, 1: connect timeout, 3: disconnected / no reply
    private Handler handler2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main Looper, so listener callbacks never run on socket or timer threads;
            // with no listener the message is dropped.
            switch (msg.what) {
                case 0:
                    DeviceState state = (DeviceState) msg.obj;
                    if (ControllerClient.this.listener != null) {
                        ControllerClient.this.listener.onStateChanged(ControllerClient.this, state);
                        return;
                    }
                    return;
                case 1:
                    if (ControllerClient.this.listener != null) {
                        ControllerClient.this.listener.onTimeout(ControllerClient.this);
                        return;
                    }
                    return;
                case 3:
                    if (ControllerClient.this.listener != null) {
                        ControllerClient.this.listener.onDisconnected(ControllerClient.this);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    public boolean isConnected() {
        return this.connected2;
    }

    public BaseDeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public TcpClient getSocketClient() {
        return this.socketClient;
    }

    public void setDeviceInfo(BaseDeviceInfo info) {
        this.deviceInfo = info;
    }

    public ControllerListener getListener() {
        return this.listener;
    }

    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    public String getIp() {
        return this.ip;
    }


    public ControllerClient(String ip, BaseDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.ip = ip;
    }

    /**
     * The connected state only decides whether the bytes are written; 0 comes back either way, so
     * a dropped send is not visible to the caller.
     */
    public int sendData(byte[] data) {
        if (connected2) {
            socketClient.send(data);
            return 0;
        }
        return 0;
    }

    /**
     * Needs socketClient, which only connect() creates; stops the heartbeat and the pending
     * connect timeout before closing, so neither fires afterwards.
     */
    public void disconnect() {
        stopHeartbeat();
        Timer pendingTimeout = timeoutTimer;
        if (pendingTimeout != null) {
            pendingTimeout.cancel();
            timeoutTimer = null;
        }
        socketClient.close();
    }

    protected abstract byte[] buildQueryPacket();

    protected abstract int getReplyLength();

    protected abstract DeviceState parseState(byte[] reply);

    public boolean removeDataListener(DataListener dataListener) {
        boolean removed;
        synchronized (ControllerClient.class) {
            removed = this.dataListeners.remove(dataListener);
        }
        return removed;
    }

    public void addDataListener(DataListener dataListener) {
        synchronized (ControllerClient.class) {
            this.dataListeners.add(dataListener);
        }
    }

    private void resendCommand() {
        sendWithRetry();
    }

    /**
     * Reached from the timeout Timer thread or from socket state 2; the timer is cleared first so
     * it cannot fire again, then the client disconnects and posts message 1.
     */
    private synchronized void handleTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        disconnect();
        Message msg = handler2.obtainMessage(1);
        handler2.sendMessage(msg);
    }

    private synchronized void handleFailure() {
        disconnect();
        Message msg = handler2.obtainMessage(3);
        handler2.sendMessage(msg);
    }

    public synchronized void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * Replaces any running heartbeat. The first tick comes after 30 s and then every 30 s; each
     * tick either stops the heartbeat once connected2 is false or re-queries through
     * sendWithRetry, which can hold the timer thread about 6 s.
     */
    public synchronized void startHeartbeat() {
        stopHeartbeat();
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            public void run() {
                if (!connected2) {
                    stopHeartbeat();
                } else {
                    ControllerClient.this.resendCommand();
                }
            }
        }, 30000, 30000);
    }

    public void sendStatusQuery() {
        byte[] query = buildQueryPacket();
        socketClient.send(query);
    }

    // Sends the query up to three times, waiting 2 s for a reply after each attempt
    public void sendWithRetry() {
        // received is cleared here and set by onReceived; the loop checks it after each wait and
        // stops early on a reply. After three silent attempts, about 6 s, handleFailure
        // disconnects unless stopped is set.
        synchronized (lock) {
            received = false;
            for (int i = 0; i < 3; i++) {
                byte[] query = buildQueryPacket();
                socketClient.sendDirect(query);
                try {
                    // An interrupt just ends this wait early.
                    lock.wait(2000);
                } catch (InterruptedException e) {
                }
                if (received) {
                    break;
                }
            }
            if (!received && !stopped) {
                handleFailure();
            }
        }
    }

    Object lock = new Object();
    boolean received = false;
    int retryCount = 0;
    /**
     * When true, a retry round that gets no reply does not disconnect.
     */
    public boolean stopped = false;

    public void connect() {
        // Daemon timer: if no parsed state arrives within 5 s, handleTimeout disconnects and
        // reports message 1.
        timeoutTimer = new Timer(true);
        timeoutTimer.schedule(new TimerTask() {
            public void run() {
                ControllerClient.this.handleTimeout();
            }
        }, 5000);
        socketClient = new TcpClient(ip, 5577) {
            ArrayList buffer;

            @Override
            public void onStateChanged(int state) {
                // State 1 disconnects and reports message 3, state 2 is handled as a timeout,
                // state 3 marks the link connected and sends the first query, and other states are
                // ignored.
                if (state != 1) {
                    switch (state) {
                        case 2:
                            connected2 = false;
                            handleTimeout();
                            return;
                        case 3:
                            connected2 = true;
                            sendStatusQuery();
                            return;
                        default:
                            return;
                    }
                } else {
                    connected2 = false;
                    disconnect();
                    Message msg = handler2.obtainMessage(3);
                    handler2.sendMessage(msg);
                }
            }

            @Override
            public void onReceived(byte[] msg, int status) {
                synchronized (ControllerClient.class) {
                    // Listeners get every raw chunk before it is buffered, under the class-wide
                    // lock.
                    for (DataListener listener : (Set<DataListener>) dataListeners) {
                        listener.onReceived(msg, status);
                    }
                }
                Logger2.debug("LEDControllerClient onReceived:" + status);
                Logger2.debug("LEDControllerClient onReceived: ip: " + ControllerClient.this.ip + HexUtils.toHexString(msg));
                received = true;
                retryCount = 0;
                if (buffer == null) {
                    buffer = new ArrayList();
                }
                // Only the first status bytes of msg are appended, so status acts as the chunk
                // length.
                for (int i = 0; i < status; i++) {
                    buffer.add(msg[i]);
                }
                // Chunks pile up until the subclass's reply length is reached: with a length of
                // 14, chunks of 8 and 6 bytes are parsed together. The buffer is dropped after any
                // parse, even when parseState returns null.
                if (buffer != null && buffer.size() >= getReplyLength()) {
                    byte[] writeBytes = new byte[buffer.size()];
                    for (int i = 0; i < writeBytes.length; i++) {
                        writeBytes[i] = (Byte) buffer.get(i);
                    }
                    DeviceState state = parseState(writeBytes);
                    if (state != null) {
                        // A successful parse ends the connect timeout, posts message 0 and
                        // restarts the heartbeat, so each state reply resets the 30 s schedule.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                        Message msg1 = handler2.obtainMessage(0);
                        msg1.obj = state;
                        handler2.sendMessage(msg1);
                        startHeartbeat();
                    }
                    buffer = null;
                }

            }
        };

        ClientRegistry.getInstance().register(socketClient.getSocket());
        new Thread(new Runnable() {
            public void run() {
                // Connecting blocks, so it runs on its own thread; outcomes come back through
                // onStateChanged.
                socketClient.connect();
            }
        }).start();
    }
}
