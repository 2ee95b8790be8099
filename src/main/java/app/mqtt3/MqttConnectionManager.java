/*
 * Keeps named MqttManager connections in a map and routes their socket callbacks back through an
 * Android Handler. attachObserver registers an observer on a connection and installs a listener
 * that wraps each callback's event in a TaggedMessage. handleMessage then looks the connection up
 * by tag and hands the payload to notifyStateChanged on the handler's thread. A connection must be
 * added with addConnection before connect, attachObserver or findConnection can find it by tag.
 */
package app.mqtt3;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrerio.wifi.COMM.mqtt.ReceiveMessage;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import app.mqtt.listener.SocketListener;

import app.mqtt2.MqttClientBuilder;
import app.mqtt2.MqttManager;

import app.mqtt.message.MqttMessage;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Topic;

public class MqttConnectionManager {
    /**
     * Passed to initialize, together with RETRY_COUNT, for every attached connection.
     */
    private static final Integer CONNECT_TIMEOUT = 10;
    private static final Integer RETRY_COUNT = 2;
    /**
     * A ConcurrentHashMap from tag string to MqttManager, so lookups need no lock.
     */
    private Map connections;
    private Handler handler;

    public static class ConnectionHandle {
        /**
         * Wrapped so that callers holding a handle can only publish and subscribe.
         */
        private MqttManager connection;

        private ConnectionHandle(MqttManager conn) {
            connection = conn;
        }

        public void publish(MqttMessage message, String topic, Callback cb) throws Exception {
            connection.publish(message, topic, cb);
        }

        public void subscribe(Topic[] topics) {
            connection.subscribe(topics);
        }
    }

    public static class TaggedMessage {
        private String tag;
        private Object payload;

        public TaggedMessage(String tag, Object payload) {
            this.tag = tag;
            this.payload = payload;
        }

        static String getTag(TaggedMessage msg) {
            return msg.tag;
        }

        public Object getPayload() {
            return payload;
        }
    }

    private MqttConnectionManager() {
        connections = new ConcurrentHashMap();
        // Handler(Callback) binds to the creating thread's Looper, so create must run on a thread
        // that has a Looper, and tagged events are delivered on that thread.
        handler = new Handler(this::handleMessage);
    }

    static void post(MqttConnectionManager mgr, Object payload) {
        mgr.enqueue(payload);
    }

    private boolean isConnected(MqttManager conn) {
        return conn != null && conn.isConnected();
    }

    private boolean handleMessage(Message msg) {
        // Ignores anything that is not a TaggedMessage; an event whose tag no longer has a
        // connection is dropped.
        if (msg == null || msg.obj == null || !(msg.obj instanceof TaggedMessage)) return false;
        TaggedMessage tagged = (TaggedMessage) msg.obj;
        String tag = TaggedMessage.getTag(tagged);
        MqttManager conn = (MqttManager) connections.get(tag);
        if (conn != null) {
            conn.notifyStateChanged(tagged.getPayload());
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }

    public static MqttConnectionManager create() {
        return new MqttConnectionManager();
    }

    private void enqueue(Object payload) {
        Message msg = Message.obtain(handler);
        msg.obj = payload;
        handler.sendMessage(msg);
    }

    public boolean addConnection(String tag, MqttClientBuilder.Builder builder) throws URISyntaxException {
        // Locks on the class, so the check and the put act as one step across all instances; a
        // repeated tag logs an error and returns false without replacing the existing connection.
        synchronized (MqttConnectionManager.class) {
            MqttManager existing = (MqttManager) connections.get(tag);
            if (existing != null) {
                Log.e("MQTTConnectionManager", " Connection tag repetition.");
                return false;
            }
            // If build throws URISyntaxException, nothing is stored and the exception reaches the
            // caller.
            MqttManager conn = builder.build();
            connections.put(tag, conn);
        }
        return true;
    }

    /**
     * Returns false for an unknown tag; otherwise it invokes connect and returns true whatever the
     * outcome.
     */
    public boolean connect(String tag) {
        MqttManager conn = (MqttManager) connections.get(tag);
        if (conn != null) {
            conn.connect();
            return true;
        }
        return false;
    }

    public boolean disconnect(String tag) {
        MqttManager conn = (MqttManager) connections.get(tag);
        if (conn != null) {
            conn.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Returns null for an unknown tag and also for a known but disconnected connection.
     */
    public ConnectionHandle findConnection(String tag) {
        MqttManager conn = (MqttManager) connections.get(tag);
        if (isConnected(conn)) {
            return new ConnectionHandle(conn);
        }
        return null;
    }

    public boolean attachObserver(final String tag, Observer observer) {
        MqttManager conn = (MqttManager) connections.get(tag);
        if (conn != null) {
            conn.addObserver(observer);
            // Every callback except onConnecting becomes a tagged event; onFirstConnected and
            // onConnected both send a ConnectFlag, with true only for the first connection.
            conn.initialize(CONNECT_TIMEOUT, RETRY_COUNT, new SocketListener() {
                @Override
                public void onConnected() {
                    post(MqttConnectionManager.this, new TaggedMessage(tag, new ConnectFlag(false)));
                }

                @Override
                public void onConnecting() {
                }

                @Override
                public void onDisconnect() {
                    post(MqttConnectionManager.this, new TaggedMessage(tag, new DisconnectEvent()));
                }

                @Override
                public void onFailure(Throwable t) {
                    post(MqttConnectionManager.this, new TaggedMessage(tag, new FailureEvent()));
                    // The failure event is queued before the throwable is logged.
                    Log.e("MQTTConnectionManager", t.getMessage(), t);
                }

                @Override
                public void onFirstConnected() {
                    post(MqttConnectionManager.this, new TaggedMessage(tag, new ConnectFlag(true)));
                }

                @Override
                public void onReceive(String topic, String msg) {
                    post(MqttConnectionManager.this, new TaggedMessage(tag, new ReceiveMessage(topic, msg)));
                }

                @Override
                public void onSubscribe() {
                    post(MqttConnectionManager.this, new TaggedMessage(tag, new SubscribeEvent()));
                }

                @Override
                public void onUnSubscribe() {
                    post(MqttConnectionManager.this, new TaggedMessage(tag, new UnsubscribeEvent()));
                }
            });
            // Returns false when the tag is unknown, in which case neither the observer nor the
            // listener is attached.
            return true;
        }
        return false;
    }
}
